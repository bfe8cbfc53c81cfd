/*
 * Simulates three devices in one process by rewriting ProApplication's static udid through
 * reflection before each group of calls. Each device uploads a shelf with uploadBookTable and
 * reports a position through getPersonNearbyData. The order matters: readers b and c report before
 * reader a asks who is near. The @After hook clears the udid so later tests do not send a leftover
 * device.
 */
package com.veltazo.reader.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.veltazo.reader.app.ProApplication;
import com.veltazo.reader.bean.BookPersonNearby;
import com.veltazo.reader.bean.PersonNearby;
import com.veltazo.reader.bean.PersonNearbyGroup;
import com.veltazo.reader.bean.UploadBook;
import com.veltazo.reader.server.ContentServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Readers nearby (position, distance, shelf size) and another reader's uploaded shelf. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NearbyServerTest {

	@BeforeClass
	public static void startServer() throws Exception {
		ContentServer.startForTests();
	}

	@After
	public void noDevice() throws Exception {
		// null clears the udid so later tests do not send this device.
		asDevice(null);
	}

	/** The udid that every request of this process carries. */
	static void asDevice(String udid) throws Exception {
		// The field is read with getDeclaredField and set with a null target, so it must be
		// static; setAccessible lets the test write it from outside the class.
		Field f = ProApplication.class.getDeclaredField("udid");
		f.setAccessible(true);
		f.set(null, udid);
	}

	/**
	 * last_sort, gsort and chapter_count all take the same sort value.
	 */
	static UploadBook upload(int gid, int nid, int sort, int sequence, int flag) {
		UploadBook b = new UploadBook();
		b.gid = gid;
		b.nid = nid;
		b.last_sort = sort;
		b.gsort = sort;
		b.chapter_count = sort;
		b.sequence = sequence;
		b.flag = flag;
		return b;
	}

	/**
	 * A linear search by udid that returns null when the reader is absent from the group.
	 */
	static PersonNearby find(PersonNearbyGroup group, String udid) {
		for (PersonNearby p : group.personNearbyList) {
			if (udid.equals(p.udid)) return p;
		}
		return null;
	}

	@Test
	public void readersWithinTheRadiusAndTheirShelves() throws Exception {
		asDevice("reader-b");
		assertTrue(DataService.uploadBookTable(new ArrayList<UploadBook>(Arrays.asList(upload(1001, 10011, 5, 2, 0), upload(1003, 10031, 5, 0, 0)))));
		// The query also records this device's position, so the result is ignored.
		DataService.getPersonNearbyData(116.40, 39.90, 10000, 100);
		asDevice("reader-c");
		DataService.uploadBookTable(new ArrayList<UploadBook>(Arrays.asList(upload(1002, 10021, 4, 3, 0))));
		DataService.getPersonNearbyData(121.47, 31.23, 10000, 100);

		asDevice("reader-a");
		// The query point is 0.01° east and 0.01° north of reader b. That is about 1.11 km of
		// latitude and 0.85 km of longitude at 39.9°, about 1.40 km in all, which is what the
		// bounds below accept.
		PersonNearbyGroup near = DataService.getPersonNearbyData(116.41, 39.91, 10000, 100);
		assertTrue(near.isSuccess);
		PersonNearby b = find(near, "reader-b");
		assertEquals(2, b.book_num);
		// bookname is the title of the first uploaded book, in 《》.
		assertEquals("《青云剑录》", b.bookname);
		assertTrue("about 1.4 km: " + b.distance, b.distance > 1300 && b.distance < 1500);
		assertTrue(b.address, b.address.startsWith("北京市"));
		// Reader c's position, about 1000 km away, lies outside the 10000 radius, while reader b's
		// 1.4 km lies within it.
		assertNull("Shanghai is out of the radius", find(near, "reader-c"));
		assertTrue(DataService.getMyLocationInfo(121.47, 31.23).startsWith("上海市"));

		ArrayList<BookPersonNearby> shelf = DataService.getPersonBooks("reader-b");
		assertEquals(2, shelf.size());
		// The shelf keeps upload order, so the second entry is book 1003 with source 10031.
		assertEquals("雨巷书店", shelf.get(1).name);
		assertEquals(10031, shelf.get(1).nid);

		asDevice("reader-b");
		// Uploading a book with flag -1 takes it off the shelf, so the count drops from 2 to 1.
		DataService.uploadBookTable(new ArrayList<UploadBook>(Arrays.asList(upload(1003, 10031, 5, 0, -1))));
		assertEquals("removed from the shelf", 1, DataService.getPersonBooks("reader-b").size());
		// An unknown udid yields an empty list, not null.
		assertTrue("nobody's shelf", DataService.getPersonBooks("nobody").isEmpty());
	}
}
