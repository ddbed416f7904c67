package it.elveria.wepee;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.elveria.wepee.data.ToiletReview;
import it.elveria.wepee.utils.DrupalEncoder;

/** Find toilets, toilet detail, read a review, gallery and image detail (jobs 8, 9, 10, 14). */
@RunWith(RobolectricTestRunner.class)
public class FindTest {

	@Test
	public void categoryCodesRoundTripThroughTheirNames() {
		Context c = RuntimeEnvironment.getApplication();
		int[] tids = {6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 28, 29, 32, 33, 34, 35, 36, 37, 38, 39, 42};
		for (int tid : tids) {
			String name = DrupalEncoder.decodeToiletCategory(tid, c);
			// the three "other" terms share one name, which encodes as the first of them
			int back = tid == 17 || tid == 23 ? 13 : tid;
			assertEquals(name, back, DrupalEncoder.encodeToiletCategory(name.toUpperCase(), c));
		}
		assertEquals("", DrupalEncoder.decodeToiletCategory(12, c));
	}

	@Test
	public void reviewReadsBackEveryAnswerAsReviewUploaderWritesIt() throws Exception {
		// answers that differ field by field, so a field read under another name shows
		ToiletReview sent = new ToiletReview(5, "x");
		sent.setAccessibilityInt(0); sent.setQueueInt(2); sent.setFeeInt(1); sent.setDisabiliInt(2);
		sent.setSexDivisionInt(0); sent.setHallInt(1); sent.setDesignInt(2); sent.setSpaceInt(1);
		sent.setWindowInt(0); sent.setSmellInt(1); sent.setCleanessInt(2); sent.setSoapInt(1);
		sent.setPaperInt(0); sent.setSheetInt(1); sent.setDoorInt(0);
		// the field names and codes that ReviewUploader posts
		Object[][] fields = {
				{"field_accessible", DrupalEncoder.encodeExtended(sent.getAccessibility())},
				{"field_queue", DrupalEncoder.encodeExtended(sent.getQueue())},
				{"field_paid", DrupalEncoder.encodeFee(sent.getFee())},
				{"field_disabled", DrupalEncoder.encodeDisabili(sent.getDisabili())},
				{"field_gender", DrupalEncoder.encodeStandard(sent.getSexDivision())},
				{"field_ante_bathroom", DrupalEncoder.encodeStandard(sent.getHall())},
				{"field_design", DrupalEncoder.encodeExtendedTwo(sent.getDesign())},
				{"field_spacious", DrupalEncoder.encodeExtended(sent.getSpace())},
				{"field_windows", DrupalEncoder.encodeStandard(sent.getWindow())},
				{"field_smell", DrupalEncoder.encodeExtendedTwo(sent.getSmell())},
				{"field_clean", DrupalEncoder.encodeExtended(sent.getCleaness())},
				{"field_soap", DrupalEncoder.encodeStandard(sent.getSoap())},
				{"field_paper", DrupalEncoder.encodeStandard(sent.getPaper())},
				{"field_dryer", DrupalEncoder.encodeStandard(sent.getSheet())},
				{"field_lock", DrupalEncoder.encodeStandard(sent.getDoor())}};
		JSONObject json = new JSONObject("{\"cid\":3,\"nid\":5,\"field_rating\":{\"und\":[{\"value\":\"60\"}]},"
				+ "\"registered_name\":\"ann\",\"comment_body\":{\"und\":[{\"value\":\"fine\"}]},"
				+ "\"rdf_data\":{\"date\":{\"content\":\"2014-05-06T10:11:12+02:00\"}},\"field_images\":[]}");
		for (Object[] f : fields)
			json.put((String) f[0], new JSONObject("{\"und\":[{\"rating\":" + f[1] + "}]}"));
		ToiletReview read = new ToiletReview(json);
		int[] want = {0, 2, 1, 2, 0, 1, 2, 1, 0, 1, 2, 1, 0, 1, 0};
		int[] got = {read.getAccessibilityInt(), read.getQueueInt(), read.getFeeInt(), read.getDisabiliInt(),
				read.getSexDivisionInt(), read.getHallInt(), read.getDesignInt(), read.getSpaceInt(),
				read.getWindowInt(), read.getSmellInt(), read.getCleanessInt(), read.getSoapInt(),
				read.getPaperInt(), read.getSheetInt(), read.getDoorInt()};
		for (int i = 0; i < want.length; i++)
			assertEquals((String) fields[i][0], want[i], got[i]);
		assertEquals("2014-05-06", read.getDate());
		assertEquals("fine", read.getDescription());
	}
}
