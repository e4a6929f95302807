/*
 * Keeps the logged-in user's joined universities, and the forum topics under them, as one shared
 * instance that is saved to a file and refreshed from the forum RPC API. get() restores the saved
 * copy, or creates a fresh one and starts loadData. Each change goes through save(), which stamps
 * last_data_time, writes the file and makes this the shared instance; listeners then get
 * onMySchoolInfoChanged. loadData runs three network steps in a posted task: the full university
 * list seeds SchoolManager, the user's memberships are resolved against it, and topics are fetched
 * for each school.
 */
package com.cybetix.beans;

import android.text.TextUtils;

import com.cybetix.AppEventHandler.AppEvent;
import com.cybetix.AppNetUtils;
import com.cybetix.Constant;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mylib.app.BackFrontTask;
import mylib.app.BackTask;
import mylib.app.EventHandler;
import mylib.app.MyLog;
import mylib.utils.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySchoolInfo implements Serializable {

	/**
	 * Shared instance; null after remove() until the next get(), and reassigned by save().
	 */
	public static MySchoolInfo sInst;
	/**
	 * Milliseconds of the last save(). loadData treats data older than one hour, or stamped later
	 * than now, as stale.
	 */
	public long last_data_time = 0;
	/**
	 * Null until the first successful load, and each mutator returns early while it is null, so
	 * nothing can be added before data arrives.
	 */
	public List<MySchoolBean> schools = null;
	/**
	 * Every topic seen in any school, sub-topics included, keyed by topic id. The background step
	 * fills it, hence a concurrent map, and it is not cleared between loads.
	 */
	private final Map<String, TopicBean> topics = new ConcurrentHashMap<String, TopicBean>();

	/**
	 * A fresh instance has schools null, so loadData(false) counts it as expired and fetches;
	 * without a valid login it returns the empty instance.
	 */
	public static MySchoolInfo get() {
		if (sInst == null) {
			sInst = FileUtils.getObject(sfile,
					MySchoolInfo.class);
		}
		if (sInst == null) {
			sInst = new MySchoolInfo();
			sInst.loadData(false);
		}
		return sInst;
	}

	private MySchoolInfo() {
		if (schools != null) {
			List<SchoolBean> list = new LinkedList<SchoolBean>();
			for (MySchoolBean msb : schools) {
				list.add(msb.school_bean);
			}
			SchoolManager.get().addScholl(list);
		}
	}

	public static final String sfile = "MySchoolInfo";

	/**
	 * The timestamp set here also restarts loadData's one-hour expiry, so a local edit postpones
	 * the next automatic refresh.
	 */
	private void save() {
		last_data_time = System.currentTimeMillis();
		FileUtils.saveObject(sfile, this);
		sInst = this;
	}

	/**
	 * Clearing sInst makes a load still in flight discard its result, because runFront checks
	 * identity. The next get() starts again from the file or a new instance.
	 */
	public void remove() {
		FileUtils.removeObjcect(sfile);
		sInst = null;

		EventHandler.notifyEvent(AppEvent.onMySchoolInfoChanged, this);
	}

	/**
	 * Appends as given, with no duplicate filtering here. notif lets a caller skip the event.
	 */
	public void addSchool(MySchoolBean sb, boolean notif) {
		if (schools == null || sb == null) {
			return;
		}
		schools.add(sb);
		save();
		if (notif) {
			EventHandler.notifyEvent(AppEvent.onMySchoolInfoChanged, this);
		}
	}

	/**
	 * Matches on the bean's own id, not univ_id. Only the first match is removed, saved and
	 * announced; with no match there is no save and no event.
	 */
	public void removeSchool(MySchoolBean sb) {
		if (schools == null || sb == null) {
			return;
		}
		Iterator<MySchoolBean> iter = schools.iterator();
		while (iter.hasNext()) {
			MySchoolBean b = iter.next();
			if (TextUtils.equals(sb.id, b.id)) {
				iter.remove();
				save();
				EventHandler.notifyEvent(AppEvent.onMySchoolInfoChanged, this);
				break;
			}
		}
	}

	/**
	 * Looks up by univ_id, unlike removeSchool(MySchoolBean), which matches id. Returns the first
	 * match or null.
	 */
	public MySchoolBean getMySchool(String id) {
		if (schools == null || id == null) {
			return null;
		}
		Iterator<MySchoolBean> iter = schools.iterator();
		while (iter.hasNext()) {
			MySchoolBean bean = iter.next();
			if (TextUtils.equals(bean.univ_id, id)) {
				return bean;
			}
		}
		return null;
	}

	/**
	 * Matches through the resolved school_bean's id and skips entries whose school_bean is null.
	 */
	public MySchoolBean getMySchool(SchoolBean sb) {
		if (schools == null || sb == null) {
			return null;
		}
		Iterator<MySchoolBean> iter = schools.iterator();
		while (iter.hasNext()) {
			MySchoolBean bean = iter.next();
			if (bean.school_bean == null) {
				continue;
			}
			if (TextUtils.equals(bean.school_bean.id, sb.id)) {
				return bean;
			}
		}
		return null;
	}

	/**
	 * Uses the same match rule as getMySchool(SchoolBean); only the first matching entry is
	 * removed.
	 */
	public void removeSchool(SchoolBean sb) {
		if (schools == null || sb == null) {
			return;
		}
		Iterator<MySchoolBean> iter = schools.iterator();
		while (iter.hasNext()) {
			MySchoolBean b = iter.next();
			if (b.school_bean == null) {
				continue;
			}
			if (TextUtils.equals(b.school_bean.id, sb.id)) {
				iter.remove();
				save();
				EventHandler.notifyEvent(AppEvent.onMySchoolInfoChanged, this);
				return;
			}
		}
	}

	/**
	 * The empty check also keeps a null id away from ConcurrentHashMap.get, which throws on null
	 * keys.
	 */
	public TopicBean getTopic(String id) {
		return TextUtils.isEmpty(id) ? null : topics.get(id);
	}

	/**
	 * TextUtils.equals treats two nulls as equal, so a null univ_id matches an entry whose univ_id
	 * is null.
	 */
	public boolean isSchoolAdded(String univ_id) {
		boolean ret = false;
		if (schools != null) {
			for (MySchoolBean mysb : schools) {
				if (TextUtils.equals(mysb.univ_id, univ_id)) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Transient, so a restored instance never starts out locked. It is set before posting and
	 * cleared only in runFront, which blocks overlapping loads on this instance.
	 */
	private transient boolean is_loading = false;

	/**
	 * force skips the age check but not the login check or the in-flight guard. Example:
	 * last_data_time = now - 4,000,000 ms exceeds 3,600,000, so a non-forced call fetches; at now
	 * - 1,000,000 ms it returns without fetching.
	 */
	public void loadData(final boolean force) {
		if (is_loading) {
			return;
		}
		if (!LoginUser.get().valid()) {
			return;
		}

		long now = System.currentTimeMillis();
		boolean is_expired = ((schools == null)
				|| (last_data_time > now || now - last_data_time > 3600 * 1000));

		if (!force && !is_expired) {
			return;
		}
		is_loading = true;
		BackTask.post(new BackFrontTask() {
			// Stays null unless a membership response with univ_map arrives; null tells runFront
			// to keep the current list.
			List<MySchoolBean> tmp_schools;
			// The full university list from getMySchoolList, used for member counts and to seed
			// SchoolManager.
			List<SchoolBean> schoolList = new ArrayList<SchoolBean>();

			// Replaces schools only when the background step built a new list and this is still the
			// shared instance (a logout removes it meanwhile). After a failure the old list is kept.
			// The event carries the class, not the instance.
			@Override
			public void runFront() {
				is_loading = false;
				if (tmp_schools != null && sInst == MySchoolInfo.this) {
					schools = tmp_schools;
					save();
					EventHandler.notifyEvent(AppEvent.onMySchoolInfoChanged,
							MySchoolInfo.class);
				}
			}

			// Builds each school's topic tree in two passes. First, top-level topics (empty pid)
			// go into the school's list and a per-school index. Then each child is attached to its
			// parent. id2topic is cleared for each school, so a parent is found only within the
			// same school. A child whose parent is itself a sub-topic is logged, not attached.
			void getTopicInBack() throws Throwable {
				if(tmp_schools == null){
					return;
				}
				Map<String, TopicBean> id2topic = new HashMap<String, TopicBean>();
				Iterator<MySchoolBean> schoolIter = tmp_schools.iterator();
				while (schoolIter.hasNext()) {
					MySchoolBean msb = schoolIter.next();

					String url = String
							.format("rpc/forum/universities/%s/topics?&pagination.idx=0&pagination.size=9999",
									msb.univ_id);
					// A response without a data array makes getJSONArray throw, which ends
					// runBack's chain for all remaining schools.
					JSONObject j = AppNetUtils.doGet(url);
					JSONArray ja = j.getJSONArray("data");

					List<TopicBean> topic_list = Constant.gson.fromJson(
							ja.toString(),
							new TypeToken<List<TopicBean>>() {
							}.getType());
					// Cleared before refilling so that a reload doesn't append the same topics
					// again.
					msb.topics.clear();
					id2topic.clear();
					Iterator<TopicBean> topicIter = topic_list.iterator();
					while (topicIter.hasNext()) {
						TopicBean tb = topicIter.next();
						topics.put(tb.id, tb);
						boolean is_top = TextUtils.isEmpty(tb.pid);
						if (is_top) {
							id2topic.put(tb.id, tb);
							msb.topics.add(tb);
						}
					}
					topicIter = topic_list.iterator();
					while (topicIter.hasNext()) {
						TopicBean tb = topicIter.next();
						boolean is_top = TextUtils.isEmpty(tb.pid);
						if (is_top) {
							continue;
						} else {
							TopicBean ptb = id2topic.get(tb.pid);
							if (ptb != null) {
								ptb.sub_topics.add(tb);
							} else {
								MyLog.LOGE("topic without parent: " + tb.name);
							}
						}
					}
				}

			}

			// Replaces schoolList with every university on the forum. If the response lacks data,
			// schoolList stays empty, and getMySchoolInBack can then resolve only schools
			// SchoolManager already held.
			void getMySchoolList() throws Throwable {

				String url = "/rpc/forum/universities?pagination.idx=0&pagination.size=10000";

				JSONObject j = AppNetUtils.doGet(url);
				if (!j.has("data")) {
					return;
				}
				List<SchoolBean> sc_list = Constant.gson.fromJson(
						j.getJSONArray("data").toString(),
						new TypeToken<List<SchoolBean>>() {
						}.getType());
				String id = sc_list.get(0).id;
				schoolList.clear();
				schoolList.addAll(sc_list);
			}

			// Does nothing unless the response has univ_map, so tmp_schools can stay null. It
			// copies member counts from schoolList onto each univ_map entry and registers
			// schoolList with SchoolManager. It then turns the data array into memberships,
			// keeping only those whose univ_id resolves.
			void getMySchoolInBack() throws Throwable {
				String url = "/rpc/forum/me/universities?pagination.idx=0&pagination.size=10000 ";
				JSONObject j = AppNetUtils.doGet(url);
				JSONObject univ_map = j.optJSONObject("univ_map");
				if (univ_map != null) {
					Iterator<String> keys = univ_map.keys();
					List<SchoolBean> list = new LinkedList<SchoolBean>();
					while (keys.hasNext()) {
						String key = keys.next();
						JSONObject jo = univ_map.getJSONObject(key);
						SchoolBean sb = Constant.gson.fromJson(jo.toString(),
								SchoolBean.class);
						for (SchoolBean s : schoolList) {
							if (sb.id.equals(s.id))
								sb.member_cnt = s.member_cnt;
						}
						list.add(sb);
					}
					// Must run before the loop below, which resolves each membership through
					// SchoolManager.
					SchoolManager.get().addScholl(schoolList);

					tmp_schools = new LinkedList<MySchoolBean>();
					JSONArray ja = j.getJSONArray("data");
					List<MySchoolBean> data = Constant.gson.fromJson(
							ja.toString(),
							new TypeToken<List<MySchoolBean>>() {
							}.getType());
					Iterator<MySchoolBean> iter = data.iterator();
					while (iter.hasNext()) {
						MySchoolBean sc = iter.next();
						// A membership whose school can't be resolved is left out of tmp_schools,
						// with a warning.
						sc.school_bean = SchoolManager.get().getSchool(sc.univ_id);
						if (sc.school_bean != null) {
							tmp_schools.add(sc);
						} else {
							MyLog.LOGW("cant find my scrool: " + sc.id);
						}
					}
				}
			}

			// Order matters: memberships need schoolList registered first, and topics need
			// tmp_schools. An exception stops the later steps. If it comes from getTopicInBack,
			// tmp_schools is already set, so runFront still installs it with the topics fetched so
			// far.
			@Override
			public void runBack() {
				try {
					getMySchoolList();
					getMySchoolInBack();
					getTopicInBack();
				} catch (Throwable t) {
					MyLog.LOGE(t);
				}
			}
		});
	}
}
