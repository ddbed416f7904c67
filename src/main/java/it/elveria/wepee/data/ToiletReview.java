/*
 * Holds one user's review of a toilet: its ids, author, vote, date, text, a set of enum-valued
 * answers, an optional picture reference and three average strings. Instances come from the plain
 * constructors, from a server JSON object whose per-question ratings are decoded through
 * DrupalEncoder, or from a Parcel written by writeToParcel. Each answer has two integer codings:
 * the public get…Int/set…Int pairs use Yes=0, No=1 and the third value=2, while the parcel helpers
 * use Yes=1, No=0 and the third value=2. Codes from one coding must not be passed to the other.
 * The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package it.elveria.wepee.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import it.elveria.wepee.utils.DrupalEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ToiletReview class stores informations about the user's reviews related to the toilet.
 * It also defines some useful enums and their "int" counterpart functions.
 */
public class ToiletReview implements Parcelable{

	//tags
	protected static final String TAG = "WePee-TolietReviewObject";
	
	/**
	 * This enum represents the possible answers to the questions. Some of them differs, but 3 are the most
	 * common. Each enum also has an "int" counterpart, used for parcels and for the int getters and setters.
	 */
	public enum Extended{
		Yes,
		No,
		Enough
	}
	public enum Disabili{
		Yes,
		No,
		Difficult
	}
	public enum Fee{
		Yes,
		No,
		PaySomethingElse
	}
	public enum Standard{
		Yes,
		No
	}
	/**
	 * Extended2 shares Yes and No with Extended, but its third answer is Normal; both integer
	 * codings still give that third answer the code 2.
	 */
	public enum Extended2{
		Yes,
		No,
		Normal
	}
	
	/**
	 * Set to -1 by the toilet-and-author constructor; otherwise it is the server's cid or the
	 * value the caller passes.
	 */
	protected int id;
	protected int toilet_id;
	/**
	 * Kept as the raw string from the server's field_rating value, not parsed to a number.
	 */
	private String vote;
	private String author;
	private String date;
	private String description;
	
	private Extended accessibility;
	private Extended queue;
	
	private Fee fee;
	
	private Disabili disabili;
	
	private Standard sexDivision;
	private Standard hall;
	
	private Extended2 design;
	private Extended space;
	private Standard window;
	
	private Extended2 smell;
	private Extended cleaness;
	
	private Standard soap;
	private Standard paper;
	private Standard sheet;
	private Standard door;

	/**
	 * Null when the review has no picture; writeToParcel stores null as the "NULL" string and the
	 * Parcel constructor turns it back into null.
	 */
	private String fileUri;
	private int pictureId; //contains the remote id of pictures

	/**
	 * Kept as strings; every constructor except the JSON one sets them to "0", while the JSON one
	 * leaves them null when their fields cannot be read.
	 */
	private String accessibility_average;
	private String appearance_average;
	private String equipment_average;

	//This constructor is used to define a review that has no picture and no answers. It is only relate to a toilet.
	public ToiletReview(int toilet_id, String author){
		// Only the toilet and author are given; id and pictureId become -1, and vote, date,
		// description and every answer stay null. When written to a parcel, null answers are
		// encoded so that they read back as Enough, PaySomethingElse, Difficult, Normal or No,
		// depending on the enum.
		this.toilet_id = toilet_id;
		this.id = -1;
		this.accessibility = null;
		this.author = author;
		this.fileUri = null;
		this.pictureId = -1;
		this.accessibility_average="0";
		this.appearance_average="0";
		this.equipment_average="0";

	}
	
	//This one is used to define a review that has only the vote and the id and it's not related to a picture
	public ToiletReview(int id,int toilet_id,String author,String vote){
		// All answers, date and description stay null, so a parcel round trip replaces them just
		// as for the previous constructor.
		this.toilet_id = toilet_id;
		this.id = id;
		this.vote = vote;
		this.author = author;
		this.fileUri = null;
		this.pictureId = -1;
		this.accessibility_average="0";
		this.appearance_average="0";
		this.equipment_average="0";
	}

	//This constructor implements a review that has none attached picture, with all the answers and related to a toilet.
	public ToiletReview(int id,int toilet_id,Extended accessibility,Extended queue,Fee fee,Disabili disabili,
			Standard sexDivision,Standard hall,Extended2 design, Extended space, Standard window, Extended2 smell,
			Extended cleaness, Standard soap, Standard paper, Standard sheet, Standard door, String author,
			String vote, String date, String description) {
		// Copies each argument as given, with no picture and averages of "0"; null answers are
		// accepted but are not preserved through a parcel.
		this.id = id;
		this.toilet_id = toilet_id;
		this.vote = vote;
		this.author = author;
		this.date = date;
		this.description = description;
		this.accessibility = accessibility;
		this.queue = queue;
		this.fee = fee;
		this.disabili = disabili;
		this.sexDivision = sexDivision;
		this.hall = hall;
		this.design = design;
		this.space = space;
		this.window = window;
		this.smell = smell;
		this.cleaness = cleaness;
		this.soap = soap;
		this.paper = paper;
		this.sheet = sheet;
		this.door = door;
		this.fileUri = null;
		this.pictureId = -1;
		this.accessibility_average="0";
		this.appearance_average="0";
		this.equipment_average="0";
	}
	
	//constructor of the parcel
	public ToiletReview(Parcel parcel){
		// Every readInt is decoded with the parcel coding (1=Yes, 0=No, anything else=third
		// value), matching writeToParcel; moving one read here or one write there shifts every
		// later field.
		this.id = parcel.readInt();
		this.toilet_id = parcel.readInt();
		this.accessibility = int2Extended(parcel.readInt());
		this.queue = int2Extended(parcel.readInt());
		this.fee = int2fee(parcel.readInt());
		this.disabili = int2disabili(parcel.readInt());
		this.sexDivision = int2Standard(parcel.readInt());
		this.hall = int2Standard(parcel.readInt());
		this.design = int2ExtendedTwo(parcel.readInt());
		this.space = int2Extended(parcel.readInt());
		this.window = int2Standard(parcel.readInt());
		this.smell = int2ExtendedTwo(parcel.readInt());
		this.cleaness = int2Extended(parcel.readInt());
		this.soap = int2Standard(parcel.readInt());
		this.paper = int2Standard(parcel.readInt());
		this.sheet = int2Standard(parcel.readInt());
		this.door = int2Standard(parcel.readInt());
		this.author = parcel.readString();
		this.vote = parcel.readString();
		this.date = parcel.readString();
		this.description = parcel.readString();
		//a missing fileUri is written to the parcel as the "NULL" string
		String uri = parcel.readString();
		// A real URI that is literally "NULL" would also come back as null.
		if(!uri.equals("NULL")){
			this.fileUri = uri;
		}else{
			this.fileUri = null;
		}
		this.pictureId = parcel.readInt();
		this.accessibility_average=parcel.readString();
		this.appearance_average=parcel.readString();
		this.equipment_average=parcel.readString();
	}
	
	//create the review object from the JSON
	public ToiletReview(JSONObject jObj) throws  JSONException{

		// cid and nid are required; a missing or non-numeric value makes getInt throw
		// JSONException and aborts construction.
		this.id = jObj.getInt("cid");
		this.toilet_id = jObj.getInt("nid");

		// Every answer follows the same path, field_x.und[0].rating, and DrupalEncoder turns that
		// integer into the enum. Any missing level throws JSONException out of the constructor,
		// unlike the body, date, averages and picture further down, which are caught locally.
		JSONArray arrJSONAccessible = jObj.getJSONObject("field_accessible").getJSONArray("und");
		JSONObject arrJObjAccessible = arrJSONAccessible.getJSONObject(0);
		this.accessibility = DrupalEncoder.decodeExtended(arrJObjAccessible.getInt("rating"));

		JSONArray arrJSONQueue = jObj.getJSONObject("field_queue").getJSONArray("und");
		JSONObject arrJObjQueue = arrJSONQueue.getJSONObject(0);
		this.queue = DrupalEncoder.decodeExtended(arrJObjQueue.getInt("rating"));
		
		JSONArray arrJSONPaid = jObj.getJSONObject("field_paid").getJSONArray("und");
		JSONObject arrJObjPaid = arrJSONPaid.getJSONObject(0);
		this.fee = DrupalEncoder.decodeFee(arrJObjPaid.getInt("rating"));
		
		JSONArray arrJSONDisabled = jObj.getJSONObject("field_disabled").getJSONArray("und");
		JSONObject arrJObjDisabled = arrJSONDisabled.getJSONObject(0);
		this.disabili = DrupalEncoder.decodeDisabili(arrJObjDisabled.getInt("rating"));
		
		// JSON names do not always match field names: field_gender feeds sexDivision,
		// field_ante_bathroom feeds hall, and below field_dryer feeds sheet and field_lock feeds
		// door.
		JSONArray arrJSONGender = jObj.getJSONObject("field_gender").getJSONArray("und");
		JSONObject arrJObjGender = arrJSONGender.getJSONObject(0);
		this.sexDivision = DrupalEncoder.decodeStandard(arrJObjGender.getInt("rating"));
		
		JSONArray arrJSONAnteBathroom = jObj.getJSONObject("field_ante_bathroom").getJSONArray("und");
		JSONObject arrJObjAnteBathroom = arrJSONAnteBathroom.getJSONObject(0);
		this.hall = DrupalEncoder.decodeStandard(arrJObjAnteBathroom.getInt("rating"));
		
		JSONArray arrJSONDesign = jObj.getJSONObject("field_design").getJSONArray("und");
		JSONObject arrJObjDesign = arrJSONDesign.getJSONObject(0);
		this.design = DrupalEncoder.decodeExtendedTwo(arrJObjDesign.getInt("rating"));
		
		JSONArray arrJSONSpacious = jObj.getJSONObject("field_spacious").getJSONArray("und");
		JSONObject arrJObjSpacious = arrJSONSpacious.getJSONObject(0);
		this.space = DrupalEncoder.decodeExtended(arrJObjSpacious.getInt("rating"));
		
		JSONArray arrJSONWindows = jObj.getJSONObject("field_windows").getJSONArray("und");
		JSONObject arrJObjWindows = arrJSONWindows.getJSONObject(0);
		this.window = DrupalEncoder.decodeStandard(arrJObjWindows.getInt("rating"));
		
		JSONArray arrJSONSmell = jObj.getJSONObject("field_smell").getJSONArray("und");
		JSONObject arrJObjSmell = arrJSONSmell.getJSONObject(0);
		this.smell = DrupalEncoder.decodeExtendedTwo(arrJObjSmell.getInt("rating"));
		
		JSONArray arrJSONClean = jObj.getJSONObject("field_clean").getJSONArray("und");
		JSONObject arrJObjClean = arrJSONClean.getJSONObject(0);
		this.cleaness = DrupalEncoder.decodeExtended(arrJObjClean.getInt("rating"));
		
		JSONArray arrJSONSoap = jObj.getJSONObject("field_soap").getJSONArray("und");
		JSONObject arrJObjSoap = arrJSONSoap.getJSONObject(0);
		this.soap = DrupalEncoder.decodeStandard(arrJObjSoap.getInt("rating"));
		
		JSONArray arrJSONPaper = jObj.getJSONObject("field_paper").getJSONArray("und");
		JSONObject arrJObjPaper = arrJSONPaper.getJSONObject(0);
		this.paper = DrupalEncoder.decodeStandard(arrJObjPaper.getInt("rating"));
		
		JSONArray arrJSONSheet = jObj.getJSONObject("field_dryer").getJSONArray("und");
		JSONObject arrJObjSheet = arrJSONSheet.getJSONObject(0);
		this.sheet = DrupalEncoder.decodeStandard(arrJObjSheet.getInt("rating"));
		
		JSONArray arrJSONLock = jObj.getJSONObject("field_lock").getJSONArray("und");
		JSONObject arrJObjLock = arrJSONLock.getJSONObject(0);
		this.door = DrupalEncoder.decodeStandard(arrJObjLock.getInt("rating"));
		
		JSONArray arrJSONRating = jObj.getJSONObject("field_rating").getJSONArray("und");
		JSONObject arrJObjRating = arrJSONRating.getJSONObject(0);
		// The overall vote uses the string "value" of field_rating, not a "rating" integer like
		// the answers.
		this.vote = arrJObjRating.getString("value");
		
		this.author = jObj.getString("registered_name");

		JSONObject bodyObject=null;

		//bodyObject could be an array or not, we have to test it
		if(jObj.get("comment_body") instanceof JSONArray){
			//can't use jObj.getJSONArray("comment_body")  otherwise if bodyObject is not an array => exception and we need bodyObject
			JSONArray a=jObj.getJSONArray("comment_body");
			// An empty array leaves bodyObject null.
			if(a.length()!=0){
				bodyObject =a.getJSONObject(0);
			}
		}else{
			bodyObject=jObj.getJSONObject("comment_body");
		}

		if(bodyObject!=null){
			// The raw body is logged at warning level whenever one is found.
			Log.w(TAG,bodyObject.toString());
		}

		//Get body, if possible from the requested language, otherwise from 'und' or just not present
		try{
			// Language keys are tried in the order it, en, und, taking the value of the first
			// entry; an object with none of them gives an empty description. If bodyObject is
			// null, has() throws inside this try and is caught, so description stays null rather
			// than empty.
			if (bodyObject.has("it")) {
				this.description = bodyObject.getJSONArray("it").getJSONObject(0).getString("value");//Italian
			} else if (bodyObject.has("en")) {
				this.description = bodyObject.getJSONArray("en").getJSONObject(0).getString("value");//English
			} else if (bodyObject.has("und")) {
				this.description = bodyObject.getJSONArray("und").getJSONObject(0).getString("value");//Unknown Language
			} else {
				this.description = "";
			}
		}catch(Exception e){

			Log.v(TAG,"Cannot parse body: "+e.toString());
		}
		
		/*	FORMAT THE DATE */
		try {
			
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");
			SimpleDateFormat saveFormat = new SimpleDateFormat("yyyy-MM-dd");
			
			JSONObject dateJSON = jObj.getJSONObject("rdf_data").getJSONObject("date");
			// A trailing "Z" is first rewritten to "+00:00" so that every string has the same
			// yyyy-MM-ddTHH:mm:ss+hh:mm shape.
			String dateString = dateJSON.getString("content").replace("Z", "+00:00");
			// Drops the character at index 22, which in that shape is the colon inside the offset,
			// leaving +hhmm for the Z pattern; a string shorter than 23 characters makes substring
			// throw, which is caught below.
			dateString = dateString.substring(0, 22) + dateString.substring(23);
			Date date = formatter.parse(dateString);
			// Only yyyy-MM-dd is kept, formatted in the device's default time zone, so the stored
			// day can differ from the day written with the source offset.
			this.date = saveFormat.format(date);
		}catch (Exception e) {
			// The nested try only guards the log message, because the original failure may be the
			// missing rdf_data path itself.
			try{
				Log.w(TAG, "e : "+e.toString()+".Error parsing date: "+jObj.getJSONObject("rdf_data").getJSONObject("date").getString("content"));
			}catch(Exception e1){
				Log.w(TAG,"Cannot parse date: malformed JSON!");
			}		
			// Any parse or lookup failure leaves the date as an empty string.
			this.date = "";
		}

		try {
			// The three reads run in order, so a failure partway leaves the earlier averages set
			// and the later ones null.
			this.accessibility_average =  jObj.getJSONObject("field_accessibility").getJSONArray("und").getJSONObject(0).getString("value");
			this.appearance_average = jObj.getJSONObject("field_appearance").getJSONArray("und").getJSONObject(0).getString("value");
			this.equipment_average =  jObj.getJSONObject("field_equipment").getJSONArray("und").getJSONObject(0).getString("value");
		}
		catch(Exception e){
			Log.e(TAG,"Error parsing averages votes");
			e.printStackTrace();
		}

		/*	GET THE PICTURE */
		this.fileUri=null;
		this.pictureId=-1;

		try{
			//there are problems dealing with this "field_images". it could be an array or not, so we can't directly use
			// jObj.getJSONArray("field_images"). We take the Object, then we try to cast it to an array.
			Object images_field =  jObj.get("field_images");
			if((images_field instanceof JSONArray)){
				JSONArray images_obj = jObj.getJSONArray("field_images");
				// Only the first image of the first entry is used; an empty array means no
				// picture.
				if(images_obj.length()>0){
					this.fileUri =  images_obj.getJSONObject(0).getJSONArray("und").getJSONObject(0).getString("uri");
					this.pictureId =  images_obj.getJSONObject(0).getJSONArray("und").getJSONObject(0).getInt("fid");
				}
			}else{
				JSONObject images_obj = jObj.getJSONObject("field_images");
				// An object with no und key means no picture.
				if(images_obj.has("und")) {
					this.fileUri =  images_obj.getJSONArray("und").getJSONObject(0).getString("uri");
					this.pictureId=images_obj.getJSONArray("und").getJSONObject(0).getInt("fid");
				}
			}
		}catch(Exception e){
			Log.e(TAG,"Cannot parse picture infos");
			// Cleared again because the failure may happen after fileUri was set but before
			// pictureId was read.
			this.fileUri=null;
			this.pictureId=-1;
			e.printStackTrace();
		}
	}

	public String getAccessibilityAverage() {
		return accessibility_average;
	}

	public String getAppearanceAverage() {
		return appearance_average;
	}

	public String getEquipmentAverage() {
		return equipment_average;
	}

	public String getFileUri() {
		return fileUri;
	}

	public void setFileUri(String fileUri) {
		this.fileUri = fileUri;
	}
	
	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}
	
	public String getVote() {
		return vote;
	}

	public void setVote(String vote) {
		this.vote = vote;
	}
	
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public Extended getAccessibility() {
		return accessibility;
	}
	
	/**
	 * UI coding: Yes gives 0, No gives 1, and both Enough and null give 2; extended2Int instead
	 * gives Yes=1, No=0.
	 */
	public int getAccessibilityInt(){
		Extended acc = getAccessibility();
		return (acc == Extended.Yes ? 0 : (acc == Extended.No ? 1:2));
	}

	public void setAccessibility(Extended accessibility) {
		this.accessibility = accessibility;
	}
	
	public void setAccessibilityInt(int accessibility){
		// Any value other than 0 or 1, for example 5 or -1, becomes Enough.
		this.accessibility = (accessibility == 0? Extended.Yes:(accessibility == 1? Extended.No: Extended.Enough));
	}

	public Extended getQueue() {
		return queue;
	}
	
	public int getQueueInt(){
		Extended q = getQueue();
		return (q == Extended.Yes ? 0 : (q == Extended.No ? 1:2));
	}

	public void setQueue(Extended queue) {
		this.queue = queue;
	}
	
	public void setQueueInt(int queue){
		this.queue = (queue == 0? Extended.Yes:(queue == 1? Extended.No: Extended.Enough));
	}

	public Fee getFee() {
		return fee;
	}
	
	public int getFeeInt() {
		Fee f = getFee();
		// Yes gives 0, No gives 1, and PaySomethingElse or null gives 2.
		return (f == Fee.Yes ? 0:(f==Fee.No? 1:2));
	}

	public void setFee(Fee fee) {
		this.fee = fee;
	}
	
	public void setFeeInt(int f) {
		// Any code other than 0 or 1 becomes PaySomethingElse.
		this.fee = (f==0? Fee.Yes : (f==1? Fee.No : Fee.PaySomethingElse));
	}

	public Disabili getDisabili() {
		return disabili;
	}
	
	public int getDisabiliInt() {
		Disabili d = getDisabili();
		// Difficult and null both give 2.
		return (d== Disabili.Yes? 0:(d==Disabili.No? 1:2));
	}

	public void setDisabili(Disabili disabili) {
		this.disabili = disabili;
	}
	
	public void setDisabiliInt(int d) {
		this.disabili = (d==0?Disabili.Yes:(d==1?Disabili.No:Disabili.Difficult));
	}
	
	public Standard getSexDivision() {
		return sexDivision;
	}
	
	public int getSexDivisionInt() {
		Standard s = getSexDivision();
		// Yes gives 0; No and null both give 1.
		return (s == Standard.Yes ? 0:1);
	}
	
	public void setSexDivision(Standard sexDivision) {
		this.sexDivision = sexDivision;
	}
	
	public void setSexDivisionInt(int sd) {
		// Any non-zero value becomes No, so only 0 means Yes.
		sexDivision = (sd == 0? Standard.Yes:Standard.No);
	}
	
	public Standard getHall() {
		return hall;
	}
	
	public int getHallInt() {
		Standard s = getHall();
		return (s == Standard.Yes ? 0:1);
	}
	
	public void setHall(Standard hall) {
		this.hall = hall;
	}
	
	public void setHallInt(int hall) {
		this.hall = (hall == 0? Standard.Yes:Standard.No);
	}

	public Extended2 getDesign() {
		return design;
	}
	
	public int getDesignInt() {
		Extended2 e = getDesign();
		// Normal and null both give 2.
		return (e == Extended2.Yes? 0:(e==Extended2.No?1:2));
	}

	public void setDesign(Extended2 design) {
		this.design = design;
	}
	
	public void setDesignInt(int design) {
		// Codes other than 0 or 1 become Normal.
		this.design = (design == 0? Extended2.Yes:(design==1?Extended2.No:Extended2.Normal));
	}

	public Extended getSpace() {
		return space;
	}
	
	public int getSpaceInt() {
		Extended e = getSpace();
		return (e==Extended.Yes? 0:(e==Extended.No? 1:2));
	}

	public void setSpace(Extended space) {
		this.space = space;
	}
	
	public void setSpaceInt(int space) {
		this.space = (space == 0? Extended.Yes:(space==1? Extended.No:Extended.Enough));
	}

	public Standard getWindow() {
		return window;
	}
	
	public int getWindowInt() {
		Standard s = getWindow();
		return (s==Standard.Yes? 0:1);
	}

	public void setWindow(Standard window) {
		this.window = window;
	}
	
	public void setWindowInt(int window) {
		this.window = (window==0? Standard.Yes:Standard.No);
	}
	
	public Extended2 getSmell() {
		return smell;
	}
	
	public int getSmellInt() {
		Extended2 e = getSmell();
		return (e == Extended2.Yes? 0:(e==Extended2.No?1:2));
	}

	public void setSmell(Extended2 smell) {
		this.smell = smell;
	}
	
	public void setSmellInt(int smell) {
		this.smell = (smell == 0? Extended2.Yes:(smell==1? Extended2.No:Extended2.Normal));
	}

	public Extended getCleaness() {
		return cleaness;
	}
	
	public int getCleanessInt() {
		Extended e = getCleaness();
		return (e==Extended.Yes? 0:(e==Extended.No? 1:2));
	}

	public void setCleaness(Extended cleaness) {
		this.cleaness = cleaness;
	}
	
	public void setCleanessInt(int cleaness) {
		this.cleaness = (cleaness == 0? Extended.Yes:(cleaness==1?Extended.No:Extended.Enough));
	}
	
	public Standard getSoap() {
		return soap;
	}
	
	public int getSoapInt() {
		Standard s = getSoap();
		// The same two-value coding applies to soap, paper, sheet and door: Yes gives 0, anything
		// else gives 1.
		return (s==Standard.Yes? 0:1);
	}

	public void setSoap(Standard soap) {
		this.soap = soap;
	}
	
	public void setSoapInt(int soap) {
		this.soap = (soap == 0?Standard.Yes:Standard.No);
	}

	public Standard getPaper() {
		return paper;
	}
	
	public int getPaperInt() {
		Standard s = getPaper();
		return (s==Standard.Yes? 0:1);
	}

	public void setPaper(Standard paper) {
		this.paper = paper;
	}
	
	public void setPaperInt(int paper) {
		this.paper = (paper==0?Standard.Yes:Standard.No);
	}

	public Standard getSheet() {
		return sheet;
	}
	
	public int getSheetInt() {
		Standard s = getSheet();
		return (s==Standard.Yes? 0:1);
	}

	public void setSheet(Standard sheet) {
		this.sheet = sheet;
	}

	public void setSheetInt(int sheet) {
		this.sheet = (sheet == 0?Standard.Yes:Standard.No);
	}

	public Standard getDoor() {
		return door;
	}
	
	public int getDoorInt() {
		Standard s = getDoor();
		return (s==Standard.Yes? 0:1);
	}

	public void setDoor(Standard door) {
		this.door = door;
	}
	
	public void setDoorInt(int door) {
		this.door = (door==0?Standard.Yes:Standard.No);
	}
	
	public int getId(){
		return id;
	}
	
	public int getToilet_id(){
		return toilet_id;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no special content flags are reported.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The flags argument is not used. The layout is: id, toilet_id, the fifteen answer codes
		// in the parcel coding, author, vote, date, description, fileUri or "NULL", pictureId, and
		// then the three averages.
		parcel.writeInt(id);
		parcel.writeInt(toilet_id);
		parcel.writeInt(extended2Int(accessibility));
		parcel.writeInt(extended2Int(queue));
		parcel.writeInt(fee2Int(fee));
		parcel.writeInt(disabili2Int(disabili));
		parcel.writeInt(standard2Int(sexDivision));
		parcel.writeInt(standard2Int(hall));
		parcel.writeInt(extendedTwo2Int(design));
		parcel.writeInt(extended2Int(space));
		parcel.writeInt(standard2Int(window));
		parcel.writeInt(extendedTwo2Int(smell));
		parcel.writeInt(extended2Int(cleaness));
		parcel.writeInt(standard2Int(soap));
		parcel.writeInt(standard2Int(paper));
		parcel.writeInt(standard2Int(sheet));
		parcel.writeInt(standard2Int(door));
		parcel.writeString(author);
		parcel.writeString(vote);
		parcel.writeString(date);
		parcel.writeString(description);
		if(this.fileUri != null) {
			parcel.writeString(this.fileUri);
		}else{
			parcel.writeString("NULL");
		}
		parcel.writeInt(pictureId);
		parcel.writeString(accessibility_average);
		parcel.writeString(appearance_average);
		parcel.writeString(equipment_average);
	}
	
	/**
	 * Parcel coding: Yes gives 1, while No and null give 0, so a null answer reads back as No.
	 * Each call also logs the answer and its code at verbose level.
	 */
	public int standard2Int(Standard s){
		int result = 0;
		if(s == Standard.Yes){
			result = 1;
		}
		if(s == Standard.Yes){
			Log.v(TAG,"yes,"+result);
		}else{
			Log.v(TAG, "no,"+result);
		}
		return result;
	}
	
	public Standard int2Standard(int i){
		// Only 1 gives Yes; every other code, including 2, gives No.
		return (i==1? Standard.Yes: Standard.No);
	}
	
	public int fee2Int(Fee f){
		// Yes gives 1, No gives 0, and PaySomethingElse or null gives 2.
		return f == Fee.Yes? 1 :(f==Fee.No?0:2) ;
	}
	
	public Fee int2fee(int i){
		return (i==1? Fee.Yes:(i==0?Fee.No:Fee.PaySomethingElse));
	}
	
	public int disabili2Int (Disabili d){
		return d== Disabili.Yes? 1:(d== Disabili.No? 0:2);
	}
	
	public Disabili int2disabili(int i){
		// Codes other than 1 and 0 become Difficult.
		return (i==1? Disabili.Yes:(i==0?Disabili.No:Disabili.Difficult));
	}
	
	public int extended2Int(Extended e) {
		// Starts at 2, so Enough and null both give 2. Each call logs the answer with its code,
		// for example "yes,1" for Yes.
		int result = 2;
		if(e == Extended.Yes){result = 1;
		}else if(e == Extended.No) {result = 0;}
		if(e == Extended.Yes){
			Log.v(TAG,"yes,"+result);
		}else if(e == Extended.No){
			Log.v(TAG, "no,"+result);
		} else{
			Log.v(TAG,"abbastanza,"+result);
		}
		return result;
	}
	
	public Extended int2Extended(int i) {
		// Codes outside 0 and 1 read back as Enough.
		return  (i==1? Extended.Yes: (i==0?Extended.No: Extended.Enough));
	}
	
	public int extendedTwo2Int(Extended2 e) {
		// Yes gives 1, No gives 0, and Normal or null gives 2.
		return  e == Extended2.Yes? 1 :(e==Extended2.No?0:2) ;
	}
	
	public Extended2 int2ExtendedTwo(int i) {
		return (i==1? Extended2.Yes: (i==0?Extended2.No: Extended2.Normal));
	}

	@Override
	public String toString(){
		// Accessibility and queue are shown in the parcel coding, so Yes prints as 1, and building
		// the string logs through extended2Int.
		String result = "id:"+id;
		result += ",toilet_id:"+toilet_id;
		result += ",author:"+author;
		result += ",vote:"+vote;
		result += ",accessibility:"+extended2Int(accessibility);
		result += ",queue:"+extended2Int(queue);
		return result;
	}

	/**
	 * Android's Parcel machinery looks up this static CREATOR field to rebuild reviews.
	 * createFromParcel hands off to the Parcel constructor, and newArray only allocates an array.
	 */
	public static final Parcelable.Creator<ToiletReview> CREATOR =
	new Parcelable.Creator<ToiletReview>() {
	    public ToiletReview createFromParcel(Parcel in) {
	        return new ToiletReview(in);
	    }

	    public ToiletReview[] newArray(int size) {
	        return new ToiletReview[size];
	    }
	};

	public int getPictureId() {
		return pictureId;
	}

	/**
	 * Changes only the remote id; fileUri is updated separately through setFileUri.
	 */
	public void setPictureId(int pictureId) {
		this.pictureId = pictureId;
	}
}
