/*
 * Translates ToiletReview enum values to and from the integer codes the server uses, and category
 * codes to and from localized resource strings. Each enum property has three static functions: a
 * decoder from int, and int and String encoders that return the same code in two forms. Most
 * properties share 34 and 67 for Yes and No, with 100 as the encoders' fallback, while Standard
 * uses 50 for Yes. Category text is matched after lowercasing both sides, so a category round trip
 * depends on the resources returning the same text for both calls.
 */
package it.elveria.wepee.utils;

import android.content.Context;
import android.util.Log;

import it.elveria.wepee.R;
import it.elveria.wepee.data.ToiletReview;

public class DrupalEncoder {
	
	/**
	 * Log tag used when encodeToiletCategory meets text that matches no category.
	 */
	protected static final String TAG = "WePee-DrupalEncoder";
	
	/**
	 * Return the Extended value for a server code.
	 * Unknown codes map to Enough.
	 */
	public static ToiletReview.Extended decodeExtended(int r) {
		// Any code other than 34 and 67, 100 included, keeps this default, so every value the
		// encoders turn into 100 decodes back to Enough.
		ToiletReview.Extended result = ToiletReview.Extended.Enough;
		switch(r){
		case 34:
			result = ToiletReview.Extended.Yes;
			break;
		case 67:
			result = ToiletReview.Extended.No;
			break;
		}
		return result;
	}

	/**
	 * Int counterpart of encodeExtended; the two must be changed together so their codes stay
	 * equal. Every value but Yes and No yields 100, and a null argument throws
	 * NullPointerException from the switch.
	 */
	public static int intEncodeExtended(ToiletReview.Extended what) {
		int result = 100;
		switch(what){
		case Yes:
			result = 34;
			break;
		case No:
			result = 67;
			break;
		}
		return result;
	}

	/**
	 * Return the server code for the Extended property as a String.
	 */
	public static String encodeExtended(ToiletReview.Extended what) {
		// Only Yes and No replace this fallback; for example No gives "67", the text form of
		// intEncodeExtended(No).
		String result = "100";
		switch(what){
		case Yes:
			result = "34";
			break;
		case No:
			result = "67";
			break;
		}
		return result;
	}


	/**
	 * Return the Fee value for a server code.
	 * Unknown codes map to PaySomethingElse.
	 */
	public static ToiletReview.Fee decodeFee(int what) {
		// Case 100 restates this default, so only 34 and 67 change the result.
		ToiletReview.Fee fee = ToiletReview.Fee.PaySomethingElse;
		switch(what){
		case 34:
			fee = ToiletReview.Fee.Yes;
			break;
		case 67:
			fee = ToiletReview.Fee.No;
			break;
		case 100:
			fee = ToiletReview.Fee.PaySomethingElse;
			break;
		}
		return fee;
	}


	/**
	 * Int form of encodeFee: Yes gives 34, No gives 67, and every other Fee value gives 100, which
	 * decodeFee turns into PaySomethingElse.
	 */
	public static int intEncodeFee(ToiletReview.Fee what) {
		int fee = 100;
		switch(what){
		case Yes:
			fee = 34;
			break;
		case No:
			fee = 67;
			break;
		}
		return fee;
	}

	/**
	 * Return the server code for the Fee property as a String.
	 */
	public static String encodeFee(ToiletReview.Fee what) {

		String fee = "100";
		switch(what){
		case Yes:
			fee = "34";
			break;
		case No:
			fee = "67";
			break;
		}
		return fee;
	}
	
	/**
	 * Only code 50 means Yes; every other code, including the 100 the encoders produce, decodes to
	 * No.
	 */
	public static ToiletReview.Standard decodeStandard(int what) {
		ToiletReview.Standard result = ToiletReview.Standard.No;
		switch(what){
		case 50:
			result = ToiletReview.Standard.Yes;
			break;
		}
		return result;
	}
	/**
	 * Yes is 50 and anything else is 100, so decodeStandard(intEncodeStandard(No)) gives No again.
	 */
	public static int intEncodeStandard(ToiletReview.Standard what) {
		int result = 100;
		switch(what){
		case Yes:
			result = 50;
			break;
		}
		return result;
	}
	/**
	 * Return the server code for the Standard property as a String.
	 */
	public static String encodeStandard(ToiletReview.Standard what) {	
		String result = "100";
		switch(what){
		case Yes:
			result = "50";
			break;
		}
		return result;
	}
	
	//For Disabili
	public static ToiletReview.Disabili decodeDisabili(int what) {
		// Codes other than 34 and 67 decode to Difficult, so the 100 the encoders give for any
		// value but Yes and No comes back as Difficult.
		ToiletReview.Disabili result = ToiletReview.Disabili.Difficult;
		switch(what){
		case 34:
			result = ToiletReview.Disabili.Yes;
			break;
		case 67:
			result = ToiletReview.Disabili.No;
			break;
		}
		return result;
	}
	/**
	 * Same 34/67/100 scheme as the other Yes/No properties, kept in step with encodeDisabili.
	 */
	public static int intEncodeDisabili(ToiletReview.Disabili what) {
		int result = 100;

		switch(what){
		case Yes:
			result = 34;
			break;
		case No:
			result = 67;
			break;
		}
		return result;
	}
	 // For Disabili
	public static String encodeDisabili(ToiletReview.Disabili what) {
		String result = "100";
		switch(what){
		case Yes:
			result = "34";
			break;
		case No:
			result = "67";
			break;
		}
		return result;
	}
	
	//For EXTENDED2
	public static ToiletReview.Extended2 decodeExtendedTwo(int what) {
		// Unknown codes, 100 included, decode to Normal.
		ToiletReview.Extended2 result = ToiletReview.Extended2.Normal;
		switch(what){
		case 34:
			result = ToiletReview.Extended2.Yes;
			break;
		case 67:
			result = ToiletReview.Extended2.No;
			break;
		}
		return result;
	}
	/**
	 * Int form of encodeExtendedTwo using the shared 34/67/100 codes.
	 */
	public static int intEncodeExtendedTwo(ToiletReview.Extended2 what) {
		int result = 100;

		switch(what){
		case Yes:
			result = 34;
			break;
		case No:
			result = 67;
			break;
		}
		return result;
	}
	 // For EXTENDED2
	public static String encodeExtendedTwo(ToiletReview.Extended2 what) {
		String result = "100";
		switch(what){
		case Yes:
			result = "34";
			break;
		case No:
			result = "67";
			break;
		}
		return result;
	}
	
	// For CATEGORY
	public static String decodeToiletCategory(int what, Context context) {
		// Codes without a case, such as 12 or 26, leave t empty, so callers get an empty string
		// rather than an error; codes 13, 17 and 23 all return the same other text.
		String t = "";
		switch(what){
		case 6:			
			t += context.getResources().getString(R.string.gratis);
			break;
		case 7:
			t += context.getResources().getString(R.string.paying);
			break;
		case 8:
			t += context.getResources().getString(R.string.bar);
			break;
		case 9:
			t += context.getResources().getString(R.string.restourants);
			break;
		case 10:
			t += context.getResources().getString(R.string.pizzerie);
			break;
		case 11:
			t += context.getResources().getString(R.string.pub_wine_bar);
			break;
		case 13:
			t += context.getResources().getString(R.string.other);
			break;
		case 14:
			t += context.getResources().getString(R.string.airplane);
			break;
		case 15:
			t += context.getResources().getString(R.string.train);
			break;
		case 16:
			t += context.getResources().getString(R.string.boat);
			break;
		case 17:
			t += context.getResources().getString(R.string.other);
			break;
		case 18:
			t += context.getResources().getString(R.string.instruction);
			break;
		case 19:
			t += context.getResources().getString(R.string.public_offices);
			break;
		case 20:
			t += context.getResources().getString(R.string.health_structures);
			break;
		case 21:
			t += context.getResources().getString(R.string.museums);
			break;
		case 22:
			t += context.getResources().getString(R.string.sport_structures);
			break;
		case 23:
			t += context.getResources().getString(R.string.other);
			break;
		case 24:
			t += context.getResources().getString(R.string.cineam_teathres);
			break;
		case 25:
			t += context.getResources().getString(R.string.religion_structures);
			break;
		case 28:
			t += context.getResources().getString(R.string.temp_structures);
			break;
		case 29:
			t += context.getResources().getString(R.string.seaside_structures);
			break;
		case 32:
			t += context.getResources().getString(R.string.ice_cream_sweeties);
			break;
		case 33:
			t += context.getResources().getString(R.string.tea_chocolate);
			break;
		case 34:
			t += context.getResources().getString(R.string.disco);
			break;
		case 35:
			t += context.getResources().getString(R.string.autogrill);
			break;
		case 36:
			t += context.getResources().getString(R.string.shops_commerce);
			break;
		case 37:
			t += context.getResources().getString(R.string.airport);
			break;
		case 38:
			t += context.getResources().getString(R.string.stations);
			break;
		case 39:
			t += context.getResources().getString(R.string.port);
			break;
		case 42:
			t += context.getResources().getString(R.string.leisure_structures);
			break;
		}
		
		return t;
	}
	
	/**
	 * Lowercases the resource text so the matching in encodeToiletCategory ignores case.
	 */
	public static String myGetString( Context context, int id ){
		return context.getResources().getString(id).toLowerCase();
	}
	
	/**
	 * Inverse of decodeToiletCategory: the input is lowercased and compared with each lowercased
	 * resource string in turn, and the first match wins. Because the other text is tested first
	 * for 13, it always yields 13, so decoding 17 or 23 and encoding again gives 13. A null input
	 * throws at toLowerCase.
	 */
	public static int encodeToiletCategory(String what, Context context) {
		int t = 0;
		what = what.toLowerCase();
		if(what.equals(myGetString( context, R.string.gratis )))t = 6;
		else if(what.equals(myGetString( context, R.string.paying )))t = 7;
		else if(what.equals(myGetString( context, R.string.bar ) )) t = 8;
		else if(what.equals(myGetString( context, R.string.restourants ) )) t = 9;
		else if(what.equals(myGetString( context, R.string.pizzerie ) )) t = 10;
		else if(what.equals(myGetString( context, R.string.pub_wine_bar) )) t = 11;
		
		
		else if(what.equals(myGetString( context, R.string.other) )) t = 13;
		else if(what.equals(myGetString( context, R.string.airplane )) ) t = 14;
		else if(what.equals(myGetString( context, R.string.train ) )) t = 15;
		else if(what.equals(myGetString( context, R.string.boat ) )) t = 16;
		else if(what.equals(myGetString( context ,R.string.other ) )) t = 17;
		
		
		else if(what.equals(myGetString( context , R.string.instruction) )) t = 18;
		else if(what.equals(myGetString( context , R.string.public_offices) )) t = 19;
		else if(what.equals(myGetString( context , R.string.health_structures) )) t = 20;
		else if(what.equals(myGetString( context , R.string.museums) )) t = 21;
		else if(what.equals(myGetString( context , R.string.sport_structures) )) t = 22;
		else if(what.equals(myGetString( context , R.string.other) )) t = 23;
		else if(what.equals(myGetString( context , R.string.cineam_teathres) )) t = 24;
		else if(what.equals(myGetString( context , R.string.autogrill) )) t = 35;

		else if(what.equals(myGetString( context , R.string.temp_structures) )) t = 28;
		else if(what.equals(myGetString( context , R.string.seaside_structures) )) t = 29;
		else if(what.equals(myGetString( context , R.string.ice_cream_sweeties) )) t = 32;
		else if(what.equals(myGetString( context , R.string.tea_chocolate) )) t = 33;
		else if(what.equals(myGetString( context , R.string.disco) )) t = 34;
		
		else if(what.equals(myGetString( context , R.string.religion_structures) )) t = 25;
		else if(what.equals(myGetString( context , R.string.shops_commerce) )) t = 36;
		else if(what.equals(myGetString( context , R.string.airport) )) t = 37;
		else if(what.equals(myGetString( context , R.string.stations) )) t = 38;
		else if(what.equals(myGetString( context , R.string.port) )) t = 39;
		else if(what.equals(myGetString( context , R.string.leisure_structures) )) t = 42;
		else{
			// Unmatched text is logged and 0 is returned, a code decodeToiletCategory maps to the
			// empty string.
			Log.e(TAG, "unknown category: "+what);
		}
		
		return t;
	}

}
