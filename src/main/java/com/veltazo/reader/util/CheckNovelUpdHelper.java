package com.veltazo.reader.util;

import android.app.NotificationManager;
import android.content.Context;

import com.veltazo.reader.service.CheckNovelUpdateService;

import java.util.ArrayList;

/**
 * Merges per-book update counts with the list cached statically in CheckNovelUpdateService, and
 * clears that cache together with its notification. Books match by name and gid, and matches have
 * their num values summed.
 */
public class CheckNovelUpdHelper {
	public static class MyBook {
		public String name;
		public int gid;
		public int num;

		public MyBook(String name, int gid, int num) {
			super();
			this.name = name;
			this.gid = gid;
			this.num = num;
		}

		public MyBook() {
			super();
		}

		/**
		 * num is left out of equals and hashCode, so entries for one book match whatever their
		 * counts; name must be non-null.
		 */
		@Override
		public boolean equals(Object o) {
			boolean isequal = false;
			if (o instanceof MyBook && o != null) {
				MyBook ao = (MyBook) o;
				isequal = this.name.equals(ao.name) && gid == ao.gid;
			} else {
				isequal = super.equals(o);
			}
			return isequal;
		}

		@Override
		public int hashCode() {
			return gid + name.hashCode();
		}
	}

	public static void delLocalNotify(Context ctt) {
		// With the cache cleared, the next combain returns its list argument unchanged.
		CheckNovelUpdateService.cache_list = null;
		NotificationManager nmgr = (NotificationManager) ctt.getSystemService(Context.NOTIFICATION_SERVICE);
		nmgr.cancel(CheckNovelUpdateService.novel_upd_notify_id);
	}

	/**
	 * With no cache, list comes back as given, possibly null; with a null list, the cache itself
	 * is returned.
	 */
	public static ArrayList<MyBook> combain(Context ctt, ArrayList<MyBook> list) {
		ArrayList<MyBook> old = CheckNovelUpdateService.cache_list;
		if (old != null) {
			if (list == null) {
				list = old;
			} else {
				// When either list is empty, the incoming books are appended to the cached list
				// object, which is then returned.
				if (old.size() == 0 || list.size() == 0) {
					old.addAll(list);
					list = old;
				} else {
					ArrayList<MyBook> other = new ArrayList<MyBook>();
					int s = list.size();
					int len = old.size();
					// Each cached book either adds its num to its match in list or is appended
					// afterwards; e.g. cache [A:2, B:1] and list [A:3] give [A:5, B:1].
					for (int i = 0; i < len; i++) {
						MyBook b1 = old.get(i);
						boolean contain = false;
						for (int j = 0; j < s; j++) {
							MyBook b2 = list.get(j);
							if (b1.equals(b2)) {
								b2.num = b2.num + b1.num;
								contain = true;
								break;
							}
						}
						if (!contain) {
							other.add(b1);
						}
					}
					list.addAll(other);
				}
			}
		}
		return list;
	}
}
