/*
 * Stores chat, friend-request and other "service" messages in a local SQLite database through
 * afinal's FinalDb, and reads them back as FoxMsg objects. Each conversation row carries a
 * msgGroup key of the form "owner_peer", with the local account first, so queries either match one
 * group exactly or use a LIKE prefix on the local account to cover all of its conversations.
 * Incoming Msg objects become FoxMsg rows in one of two ways: profile fields come from a supplied
 * user-info list, or they are copied from any earlier row that names the same account. Most reads
 * map DbModel rows field by field through dbModelToFoxMsg, and most query methods catch
 * SQLiteException and return an empty list, zero, null or false instead. A separate FaildMsg table
 * holds messages for retry, with save, list and delete by id.
 */
package com.valvatra.newfoxlife.msgdb;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import com.brasavel.CommonUtils.Commons;
import com.brasavel.asmack.Msg;
import com.brasavel.asmack.MsgType;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

public class MsgHelper {

	/**
	 * Database name handed to FinalDb.create, which opens it inside the directory prepared in the
	 * constructor.
	 */
	private String dbName = "newfoxlife";
	/**
	 * Single FinalDb handle created in the constructor and shared by every method, so a helper
	 * must be constructed before any call.
	 */
	private FinalDb db;

	public MsgHelper(Context context) {
		// The data directory is resolved through Commons, and mkdirs creates any missing parent
		// folders before FinalDb tries to open the file there.
		String dbPath = Commons.getDirectory("/nfsh-data/dbs/");
		File f = new File(dbPath);
		if(!f.exists())
			f.mkdirs();
		// 创建db配置
		db = FinalDb.create(context, dbPath, dbName);
	}

	// 转义单引号，防止拼接SQL出错
	private static String escape(String value) {
		// Doubling each quote keeps a quoted SQL literal closed: O'Neil becomes O''Neil. A null
		// value passes through and, once concatenated, becomes the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Every sender and receiver in msgs must have an entry in userInfos with uid, nikeName and
	 * logo keys. Without one, infos.get returns null and the lookups below throw a
	 * NullPointerException partway through the batch, after earlier rows are already saved.
	 */
	public void saveMsgs(List<Msg> msgs,
			List<Map<String, Object>> userInfos, String myOpenAccount) {
		// Indexes profiles by openAccount so each message needs no scan; a later map with the same
		// account replaces an earlier one.
		Hashtable<String, Map<String, Object>> infos = new Hashtable<String, Map<String, Object>>();
		for (Map<String, Object> map : userInfos) {
			String key = map.get("openAccount").toString();
			infos.put(key, map);
		}

		for (Msg msg : msgs) {
			FoxMsg fm = new FoxMsg();
			fm.setFromOpenAccount(msg.getFrom());
			fm.setMsgDate(msg.getTime());
			fm.setToOpenAccount(msg.getTo());
			fm.setMsgContent(msg.getBody());
			fm.setRead(false);

			Map<String, Object> fromUser = infos.get(msg.getFrom());
			// Prefixing "" turns an Integer or a String uid into text before parsing, so 42 and
			// "42" both give 42.
			fm.setFromId(Integer.parseInt("" + fromUser.get("uid")));
			fm.setFromNickName(fromUser.get("nikeName").toString());
			fm.setFromLogo(fromUser.get("logo").toString());

			Map<String, Object> toUser = infos.get(msg.getTo());
			fm.setToId(Integer.parseInt("" + toUser.get("uid")));
			fm.setToNickName(toUser.get("nikeName").toString());
			fm.setToLogo(toUser.get("logo").toString());

			// Outgoing a to b gives "a_b", and incoming b to a also gives "a_b", so both
			// directions share one group. A message from me to me passes both tests, and the
			// second wins with "me_me" marked incoming. If neither side is me, the group stays
			// empty and isIn keeps its default.
			String groupString = "";
			if (msg.getFrom().equals(myOpenAccount)) {
				groupString = msg.getFrom() + "_" + msg.getTo();
				fm.setIn(false);
			}

			if (msg.getTo().equals(myOpenAccount)) {
				groupString = msg.getTo() + "_" + msg.getFrom();
				fm.setIn(true);
			}
			fm.setMsgGroup(groupString);
			db.save(fm);
		}
	}

	/**
	 * Rewrites cached nickname, logo and id on every stored row where the account appears, with
	 * one statement for the sender columns and one for the receiver columns, per user.
	 */
	public void updateUserInfo(List<Map<String, Object>> userInfos) {
		for (Map<String, Object> map : userInfos) {
			String key = map.get("openAccount").toString();
			String nickName = map.get("nickName").toString();
			String logo = map.get("logo").toString();
			int id = Integer.parseInt(map.get("uid").toString());

			String updateFrom = "update [FoxMsg] set fromNickName='"
					+ escape(nickName) + "',fromLogo='" + escape(logo) + "' ,fromId=" + id
					+ " where fromOpenAccount='" + escape(key) + "'";
			String updateTo = "update [FoxMsg] set toNickName='" + escape(nickName)
					+ "',toLogo='" + escape(logo) + "',toId=" + id
					+ " where toOpenAccount='" + escape(key) + "'";
			db.findDbModelBySQL(updateFrom);
			db.findDbModelBySQL(updateTo);
		}
	}

	/**
	 * Rows are saved exactly as given, so the caller must already have set msgGroup and isIn.
	 */
	public void saveMsgs(List<FoxMsg> msgs) {
		for (FoxMsg fm : msgs) {
			db.save(fm);
		}
	}

	public void saveMsgs(FoxMsg msg, boolean isIn) {

		// Builds the same owner-first key as the list version of saveMsgs: me is from when
		// outgoing and to when incoming.
		if (!isIn)
			msg.setMsgGroup(msg.getFromOpenAccount() + "_"
					+ msg.getToOpenAccount());
		else
			msg.setMsgGroup(msg.getToOpenAccount() + "_"
					+ msg.getFromOpenAccount());

		msg.setIn(isIn);
		db.save(msg);
	}

	/*
	 * 判断好友请求是否已存在
	 */
	public boolean isExistRequest(String me, String ta, String content) {
		// The content is used as a prefix, so "hello" also matches a stored "hello there". A query
		// error is swallowed and reported as not existing.
		boolean exist = false;
		String group = me + "_" + ta;
		String sql = "select * from [FoxMsg] where msgGroup='" + escape(group)
				+ "' and msgContent like '" + escape(content) + "%' and msgType='"
				+ MsgType.FRIENDREQ + "' ";
		try {
			List<DbModel> models = db.findDbModelListBySQL(sql);
			if (models.size() > 0)
				exist = true;
		} catch (SQLiteException e) {

		}
		return exist;
	}

	/*
	 * 判断好友请求是否已存在
	 */
	public boolean isExistRequest(String me, String ta) {
		// Matches any friend request in the group, whatever its content; a query error gives
		// false.
		boolean exist = false;
		String group = me + "_" + ta;
		String sql = "select * from [FoxMsg] where msgGroup='" + escape(group)
				+ "' and msgType='" + MsgType.FRIENDREQ + "' ";
		try {
			List<DbModel> models = db.findDbModelListBySQL(sql);
			if (models.size() > 0)
				exist = true;
		} catch (SQLiteException e) {

		}
		return exist;
	}

	public List<FoxMsg> getLastMsgs(String me) {
		// Defaults to chat messages.
		return getLastMsgs(me, MsgType.FRIENDCHAT);
	}

	public List<FoxMsg> getLastMsgs(String me, MsgType msgType) {
		List<FoxMsg> msgs = null;
		try {

			// The subquery takes the highest id in each group of the given type, and the outer
			// query keeps only this account's groups, newest first. Example: a_b holding ids 3 and
			// 7 plus a_c holding id 5 yields 7, then 5.
			String sql = "select * from FoxMsg where id in(select MAX(id) from FoxMsg where msgType='"
					+ msgType.getType()
					+ "' group by msgGroup) and msgGroup like '"
					+ escape(me)
					+ "_%' and msgType='"
					+ msgType.getType()
					+ "' order by id desc";
			List<DbModel> models = db.findDbModelListBySQL(sql);

			msgs = dbModelToFoxMsgs(models);
		} catch (SQLiteException e) {

			// Callers get an empty list rather than null when the query fails.
			msgs = new ArrayList<FoxMsg>();
		}
		return msgs;

	}

	public int getUnreadCount(String me, String ta) {
		return getUnreadCount(me, ta, MsgType.FRIENDCHAT);
	}

	public int getUnreadCount(String me, String ta, MsgType msgType) {
		int i = 0;
		try {

			// Friend requests are counted across all of this account's groups, so ta is ignored.
			// Every other type counts unread rows of the single group me_ta.
			if (msgType == MsgType.FRIENDREQ) {
				String sql = "select count(*) cnt from [FoxMsg] where msgGroup like '"
						+ escape(me)
						+ "_%' and isRead=0 and msgType='"
						+ msgType.getType() + "'";
				i = db.findDbModelBySQL(sql).getInt("cnt");
			} else {
				String group = me + "_" + ta;
				String sql = "select count(*) as cnt from [FoxMsg] where msgGroup='"
						+ escape(group)
						+ "' and isRead=0 and msgType='"
						+ msgType.getType() + "'";
				i = db.findDbModelBySQL(sql).getInt("cnt");
			}
		} catch (SQLiteException e) {
		}
		return i;

	}

	public int getAllUnreadCount(String me) {
		int i = 0;
		try {

			// Counts by recipient only, over every message type and every group.
			String sql = "select count(*) as cnt from [FoxMsg] where toOpenAccount='"
					+ escape(me) + "' and isRead=0";
			i = db.findDbModelBySQL(sql).getInt("cnt");
		} catch (SQLiteException e) {
		}
		return i;

	}

	/**
	 * Converts in order; a null model would add a null element.
	 */
	private List<FoxMsg> dbModelToFoxMsgs(List<DbModel> models) {
		List<FoxMsg> msgs = new ArrayList<FoxMsg>();
		for (DbModel model : models) {
			FoxMsg msg = dbModelToFoxMsg(model);
			msgs.add(msg);
		}
		return msgs;
	}

	private FoxMsg dbModelToFoxMsg(DbModel model) {
		// Returns null for a null model, which getFoxMsg relies on when no row matches.
		FoxMsg msg;

		if (model == null) {
			msg = null;
		} else {
			msg = new FoxMsg();
			msg.setFromId(model.getInt("fromId"));
			msg.setFromNickName(model.getString("fromNickName"));
			msg.setFromOpenAccount(model.getString("fromOpenAccount"));
			msg.setFromLogo(model.getString("fromLogo"));
			msg.setId(model.getInt("id"));
			msg.setMsgContent(model.getString("msgContent"));
			msg.setMsgDate(model.getString("msgDate"));
			// Flags are stored as 0/1 and compared as text "1". A null column value here would
			// throw a NullPointerException.
			boolean isRead = model.getString("isRead").equals("1");
			msg.setRead(isRead);
			msg.setToId(model.getInt("toId"));
			msg.setToNickName(model.getString("toNickName"));
			msg.setToOpenAccount(model.getString("toOpenAccount"));
			msg.setToLogo(model.getString("toLogo"));
			boolean isIn = model.getString("isIn").equals("1");
			msg.setMsgGroup(model.getString("msgGroup"));
			// msgType is stored as an int and converted back through MsgType.
			MsgType type = MsgType.analyzeIntToMsgType(model.getInt("msgType"));
			msg.setMsgType(type);
			msg.setIn(isIn);
		}
		return msg;
	}

	public List<FoxMsg> getMsgs(String ta, String me, int pageIndex,
			int pageSize, RecordCount recordCount) {
		// Defaults to chat messages.
		return getMsgs(ta, me, pageIndex, pageSize, recordCount,
				MsgType.FRIENDCHAT);
	}

	// 获取当前请求消息体
	public FoxMsg getRequestMsg(String me, String ta, String prevMsg) {
		// Returns the newest friend request in me_ta whose content starts with prevMsg, or null
		// when none matches or the query fails.
		FoxMsg nMsg = null;
		try {
			String group = me + "_" + ta;
			String sql1 = "select * from [FoxMsg] where msgGroup ='" + escape(group)
					+ "' and msgType='" + MsgType.FRIENDREQ
					+ "' and msgContent like '" + escape(prevMsg)
					+ "%' ORDER BY id DESC limit 1";
			DbModel model = db.findDbModelBySQL(sql1);
			if (model != null)
				nMsg = dbModelToFoxMsg(model);

		} catch (SQLiteException e) {

		}

		return nMsg;
	}

	public List<FoxMsg> getServiceMsg(String me) {
		List<FoxMsg> msgs = null;
		try {
			// Service messages are all types other than chat and friend request in this account's
			// groups, newest first.
			String sql = "select * from [FoxMsg] where msgGroup like'" + escape(me)
					+ "_%' and msgType <> '" + MsgType.FRIENDCHAT
					+ "' and msgType <> '" + MsgType.FRIENDREQ
					+ "' ORDER BY id DESC";
			List<DbModel> models = db.findDbModelListBySQL(sql);
			msgs = dbModelToFoxMsgs(models);
		} catch (SQLiteException e) {
			msgs = new ArrayList<FoxMsg>();
		}
		return msgs;

	}

	public boolean updateServiceMsgs(String me) {
		boolean result = false;

		try {
			// Marks every service message of this account as read. True only means no
			// SQLiteException was thrown.
			String sql = "update [FoxMsg] set isRead= 1 where  msgGroup like '"
					+ escape(me) + "_%' and msgType <> '" + MsgType.FRIENDREQ
					+ "' and msgType <> '" + MsgType.FRIENDCHAT + "'";
			db.findDbModelBySQL(sql);
			result = true;
		} catch (SQLiteException e) {

		}
		return result;

	}

	public boolean updateSingleServiceMsg(String me, String ta, String content,
			MsgType msgType) {
		String group = me + "_" + ta;
		boolean result = false;
		try {
			// Marks read only the rows of one group and type whose content matches exactly.
			String sql = "update [FoxMsg] set isRead= 1 where  msgGroup = '"
					+ escape(group) + "' and msgType = '" + msgType
					+ "' and msgContent = '" + escape(content) + "'";
			db.findDbModelBySQL(sql);
			result = true;
		} catch (SQLiteException e) {

		}
		return result;

	}

	public int getServiceMsgUnReadCount(String me) {
		List<FoxMsg> msgs = null;
		int count = 0;
		try {
			// Counts by loading the matching unread rows and taking the list size; any failure
			// leaves the count at 0.
			String sql = "select * from [FoxMsg] where msgGroup like'" + escape(me)
					+ "_%' and msgType <> '" + MsgType.FRIENDCHAT
					+ "' and msgType <> '" + MsgType.FRIENDREQ
					+ "' and isRead=0 ORDER BY id DESC";
			List<DbModel> models = db.findDbModelListBySQL(sql);
			msgs = dbModelToFoxMsgs(models);
			if (msgs != null)
				count = msgs.size();
		} catch (SQLiteException e) {

		}

		return count;
	}

	public boolean deleteHistoryServiceMsg(String me) {
		boolean result = false;
		try {
			// Removes every service message of this account in one delete, leaving chats and
			// friend requests untouched.
			String where = " msgGroup like '" + escape(me) + "_%' and msgType <> '"
					+ MsgType.FRIENDREQ + "' and msgType <> '"
					+ MsgType.FRIENDCHAT + "'";
			db.deleteByWhere(FoxMsg.class, where);
			result = true;
		} catch (SQLiteException e) {

		}
		return result;
	}

	public FoxMsg getServiceTieDeleteMsg(String me, String ta, String content) {
		FoxMsg nMsg = null;
		try {
			String group = me + "_" + ta;
			// Newest circle message in me_ta with exactly this content, or null.
			String sql1 = "select * from [FoxMsg] where msgGroup ='" + escape(group)
					+ "' and msgType='" + MsgType.CIRCLEMSG
					+ "' and msgContent = '" + escape(content)
					+ "' ORDER BY id DESC limit 1";
			DbModel model = db.findDbModelBySQL(sql1);
			if (model != null)
				nMsg = dbModelToFoxMsg(model);

		} catch (SQLiteException e) {

		}

		return nMsg;
	}

	public boolean deleteHistoryServiceMsg(String me, String ta, String content) {

		boolean result = false;
		try {
			String group = me + "_" + ta;
			// Deletes only the service rows of one group whose content matches exactly.
			String where = " msgGroup ='" + escape(group) + "' and msgType <> '"
					+ MsgType.FRIENDREQ + "' and msgType <> '"
					+ MsgType.FRIENDCHAT + "' and msgContent = '" + escape(content)
					+ "'";
			db.deleteByWhere(FoxMsg.class, where);
			result = true;
		} catch (SQLiteException e) {

		}
		return result;
	}

	public FoxMsg getRequestMsg(String me, String ta) {
		FoxMsg nMsg = null;
		try {
			String group = me + "_" + ta;
			// Newest friend request in me_ta regardless of content, or null.
			String sql1 = "select * from [FoxMsg] where msgGroup ='" + escape(group)
					+ "' and msgType='" + MsgType.FRIENDREQ
					+ "' ORDER BY id DESC limit 1";
			DbModel model = db.findDbModelBySQL(sql1);
			if (model != null)
				nMsg = dbModelToFoxMsg(model);

		} catch (SQLiteException e) {

		}

		return nMsg;
	}

	/**
	 * pageIndex counts from the newest end, and rows come back oldest first within the page.
	 * Example with 25 rows and pageSize 10: page 1 gives rowFrom 15 and rows 15 to 24, page 3
	 * gives rowFrom -5, so rowCount 5 from row 0, and page 4 gives rowCount -5, an empty list.
	 * Friend requests bypass paging and leave recordCount unchanged.
	 */
	public List<FoxMsg> getMsgs(String ta, String me, int pageIndex,
			int pageSize, RecordCount recordCount, MsgType msgType) {

		List<FoxMsg> msgs = null;

		if (msgType == MsgType.FRIENDREQ) {
			msgs = getRequestMsgs(me);
		}

		else
			try {
				// 数量
				String sqlCount = "select COUNT(*) as cnt from [FoxMsg] where msgGroup='"
						+ escape(me)
						+ "_"
						+ escape(ta)
						+ "' and msgType='"
						+ msgType.getType() + "' ";
				int record = db.findDbModelBySQL(sqlCount).getInt("cnt");
				// The total is stored before any paging, so the caller gets it even when the page
				// is empty.
				recordCount.recordCount = record;

				// 行号
				int rowFrom = record - pageIndex * pageSize;
				int rowCount = pageSize;
				if (rowFrom <= 0) {
					rowCount = pageSize + rowFrom;
					rowFrom = 0;
				}

				// A non-positive count means the page lies wholly before the first row, so no
				// query is run and nothing is marked read.
				if (rowCount <= 0) {
					msgs = new ArrayList<FoxMsg>();
				} else {
					String sql = "SELECT * FROM [FoxMsg] where msgGroup='"
							+ escape(me) + "_" + escape(ta) + "' and msgType='"
							+ msgType.getType() + "' ORDER BY id ASC "
							+ "limit " + rowFrom + "," + rowCount;
					List<DbModel> models = db.findDbModelListBySQL(sql);
					msgs = dbModelToFoxMsgs(models);
					String group = me + "_" + ta;
					// After any page is read, the whole group of this type is marked read, not
					// only the rows returned.
					String updateSql = "update [FoxMsg] set isRead=1 where msgGroup='"
							+ escape(group) + "' and msgType='" + msgType.getType()
							+ "'";
					db.findDbModelBySQL(updateSql);
				}
			} catch (SQLiteException e) {
				msgs = new ArrayList<FoxMsg>();
			}
		return msgs;
	}

	public boolean deleteHistoryMsg(String group, MsgType msgType) {

		boolean result = false;

		try {
			// Deletes one exact group of one type.
			String where = " msgGroup = '" + escape(group) + "' and msgType='"
					+ msgType + "'";
			db.deleteByWhere(FoxMsg.class, where);
			result = true;
		} catch (SQLiteException e) {

		}

		return result;
	}

	// 删除好友请求消息体
	public boolean deleteHistoryRequest(String me) {
		boolean result = false;

		try {
			// Removes every friend request of this account across all its groups.
			String where = " msgGroup like '" + escape(me) + "_%' and msgType='"
					+ MsgType.FRIENDREQ + "'";
			db.deleteByWhere(FoxMsg.class, where);
			result = true;
		} catch (SQLiteException e) {

		}
		return result;
	}

	public List<FoxMsg> getRequestMsgs(String me) {
		List<FoxMsg> msgs = null;
		try {
			// All friend requests of this account, newest first and unpaged.
			String sql = "SELECT * FROM [FoxMsg] where msgGroup like '" + escape(me)
					+ "_%' and msgType='" + MsgType.FRIENDREQ
					+ "' ORDER BY id DESC";
			List<DbModel> models = db.findDbModelListBySQL(sql);

			msgs = dbModelToFoxMsgs(models);
		} catch (SQLiteException e) {

			msgs = new ArrayList<FoxMsg>();
		}
		return msgs;
	}

	/*
	 * 更新好友请求
	 */
	public boolean updateFriendRequest(String me, String ta, String msg,
			boolean isHandler) {

		boolean result = false;
		try {
			String group = me + "_" + ta;
			// Overwrites the content of every friend request in me_ta. isRead becomes 1 when
			// handled and 0 otherwise.
			String sql = "update [FoxMsg] set msgContent='" + escape(msg)
					+ "',isRead=" + (isHandler ? 1 : 0) + " where  msgGroup='"
					+ escape(group) + "' and msgType='" + MsgType.FRIENDREQ.getType()
					+ "'";
			db.findDbModelBySQL(sql);
			result = true;
		} catch (SQLiteException e) {

		}

		return result;
	}

	/**
	 * An empty input returns at once without touching the database. Otherwise my profile is looked
	 * up once and the peer's profile once per message. Profile fields are filled only when a logo
	 * was found, msgGroup is never set, and nothing is saved.
	 */
	public List<FoxMsg> convertToFoxMsg(List<Msg> msgs, String me) {
		List<FoxMsg> list;
		if (msgs.size() <= 0) {
			list = new ArrayList<FoxMsg>();
		}

		else {

			FoxMsg relationMe = getFoxMsg(me);

			String myLogo = null;
			String myNickName = null;
			int myId = 0;

			// In a row found for me, an incoming row puts me on the receiver side and an outgoing
			// row puts me on the sender side.
			if (relationMe != null && relationMe.isIn()) {
				myLogo = relationMe.getToLogo();
				myNickName = relationMe.getToNickName();
				myId = relationMe.getToId();
			} else if (relationMe != null && !relationMe.isIn()) {
				myLogo = relationMe.getFromLogo();
				myNickName = relationMe.getFromNickName();
				myId = relationMe.getFromId();
			}

			list = new ArrayList<FoxMsg>();

			for (Msg msg : msgs) {
				FoxMsg fm = new FoxMsg();
				boolean isIn = msg.getTo().equals(me);
				fm.setFromOpenAccount(msg.getFrom());
				fm.setToOpenAccount(msg.getTo());
				fm.setMsgContent(msg.getBody());
				fm.setMsgDate(msg.getTime());
				fm.setIn(isIn);
				fm.setMsgType(msg.getType());

				String ta;
				if (msg.getFrom().equals(me))
					ta = msg.getTo();
				else
					ta = msg.getFrom();

				FoxMsg relationTa = getFoxMsg(ta);

				String taLogo = null;
				String taNickName = null;
				int taId = 0;

				// An incoming row has ta on the sender side.
				if (relationTa != null && relationTa.isIn()) {
					taLogo = relationTa.getFromLogo();
					taNickName = relationTa.getFromNickName();
					taId = relationTa.getFromId();
				} else if (relationTa != null && !relationTa.isIn()) {
					taLogo = relationTa.getToLogo();
					taNickName = relationTa.getToNickName();
					taId = relationTa.getToId();
				}

				if (isIn) {
					if (myLogo != null) {
						fm.setToId(myId);
						fm.setToLogo(myLogo);
						fm.setToNickName(myNickName);
					}

					if (taLogo != null) {
						fm.setFromId(taId);
						fm.setFromLogo(taLogo);
						fm.setFromNickName(taNickName);

					}
				} else {
					if (myLogo != null) {
						fm.setFromId(myId);
						fm.setFromLogo(myLogo);
						fm.setFromNickName(myNickName);
					}

					if (taLogo != null) {
						fm.setToId(taId);
						fm.setToLogo(taLogo);
						fm.setToNickName(taNickName);

					}
				}

				list.add(fm);
			}

		}

		return list;
	}

	public FoxMsg convertToFoxMsg(Msg msg, String me, int myId) {

		// toId is overwritten with myId whether the message is incoming or outgoing.
		FoxMsg nmsg = convertToFoxMsg(msg, me);
		nmsg.setToId(myId);
		return nmsg;
	}

	public FoxMsg convertToFoxMsg(Msg msg, String me, int myId, String myLogo,
			String myNickName) {

		// All receiver profile fields are overwritten with the supplied values, whatever the
		// direction.
		FoxMsg nmsg = convertToFoxMsg(msg, me);
		nmsg.setToId(myId);
		nmsg.setToLogo(myLogo);
		nmsg.setToNickName(myNickName);
		return nmsg;
	}

	/**
	 * Single-message form of the list conversion; each call costs two lookups, one for me and one
	 * for the peer.
	 */
	public FoxMsg convertToFoxMsg(Msg msg, String me) {

		FoxMsg relationMe = getFoxMsg(me);

		String myLogo = null;
		String myNickName = null;
		int myId = 0;

		if (relationMe != null && relationMe.isIn()) {
			myLogo = relationMe.getToLogo();
			myNickName = relationMe.getToNickName();
			myId = relationMe.getToId();
		} else if (relationMe != null && !relationMe.isIn()) {
			myLogo = relationMe.getFromLogo();
			myNickName = relationMe.getFromNickName();
			myId = relationMe.getFromId();
		}

		FoxMsg fm = new FoxMsg();
		boolean isIn = msg.getTo().equals(me);
		fm.setFromOpenAccount(msg.getFrom());
		fm.setToOpenAccount(msg.getTo());
		fm.setMsgContent(msg.getBody());
		fm.setMsgDate(msg.getTime());
		fm.setIn(isIn);
		fm.setMsgType(msg.getType());

		String ta;
		if (msg.getFrom().equals(me))
			ta = msg.getTo();
		else
			ta = msg.getFrom();

		FoxMsg relationTa = getFoxMsg(ta);

		String taLogo = null;
		String taNickName = null;
		int taId = 0;

		if (relationTa != null && relationTa.isIn()) {
			taLogo = relationTa.getFromLogo();
			taNickName = relationTa.getFromNickName();
			taId = relationTa.getFromId();
		} else if (relationTa != null && !relationTa.isIn()) {
			taLogo = relationTa.getToLogo();
			taNickName = relationTa.getToNickName();
			taId = relationTa.getToId();
		}

		if (isIn) {
			if (myLogo != null) {
				fm.setToId(myId);
				fm.setToLogo(myLogo);
				fm.setToNickName(myNickName);
			}

			if (taLogo != null) {
				fm.setFromId(taId);
				fm.setFromLogo(taLogo);
				fm.setFromNickName(taNickName);

			}
		} else {
			if (myLogo != null) {
				fm.setFromId(myId);
				fm.setFromLogo(myLogo);
				fm.setFromNickName(myNickName);
			}

			if (taLogo != null) {
				fm.setToId(taId);
				fm.setToLogo(taLogo);
				fm.setToNickName(taNickName);
			}
		}

		return fm;
	}

	private FoxMsg getFoxMsg(String openAccount) {
		FoxMsg fm = null;
		try {
			// Takes the first row in which the account is either party. With no ORDER BY, SQLite
			// does not fix which matching row that is. No match or a failure gives null.
			String sql = "SELECT * FROM [FoxMsg] where fromOpenAccount ='"
					+ escape(openAccount) + "' or toOpenAccount='" + escape(openAccount)
					+ "' limit 1";

			DbModel model = db.findDbModelBySQL(sql);
			fm = dbModelToFoxMsg(model);
		} catch (SQLiteException e) {
		}
		return fm;
	}

	/*
	 * 以下为失败消息体
	 */

	public boolean saveFaildMsg(FaildMsg msg) {
		// Catches any Exception, not only SQLiteException, so every failure is reported as false.
		boolean result = false;
		try {
			db.save(msg);
			result = true;
		} catch (Exception e) {

		}

		return result;
	}

	public List<FaildMsg> getFaildMsgs() {
		List<FaildMsg> msgs = null;
		try {
			// Returns every stored failed message in the order SQLite yields them.
			String sql = "select * from FaildMsg";
			List<DbModel> models = db.findDbModelListBySQL(sql);

			msgs = dbModelToFaildMsg(models);
		} catch (SQLiteException e) {
			msgs = new ArrayList<FaildMsg>();
		}
		return msgs;
	}

	public boolean deleteFaildMsg(int id) {
		boolean result = false;
		try {
			// Deletes by primary key; a missing id still reports true unless an SQLiteException is
			// thrown.
			db.deleteById(FaildMsg.class, id);
			result = true;
		} catch (SQLiteException e) {
		}

		return result;
	}

	private List<FaildMsg> dbModelToFaildMsg(List<DbModel> models) {
		List<FaildMsg> msgs = new ArrayList<FaildMsg>();
		for (DbModel dbModel : models) {
			FaildMsg msg = dbModelToFaildMsg(dbModel);
			// Null mappings are skipped, so the returned list never holds null.
			if (msg != null)
				msgs.add(msg);
		}
		return msgs;
	}

	private FaildMsg dbModelToFaildMsg(DbModel model) {
		FaildMsg msg;
		if (model == null) {
			msg = null;
		} else {
			msg = new FaildMsg();
			msg.setId(model.getInt("id"));
			msg.setBody(model.getString("body"));
			msg.setName(model.getString("name"));
			String msgTime = model.getString("msgTime");
			// A null or empty msgTime leaves the FaildMsg default untouched.
			if (msgTime != null && msgTime.length() != 0) {
				msg.setMsgTime(msgTime);
			}

			MsgType type = MsgType.analyzeIntToMsgType(model.getInt("msgType"));
			msg.setMsgType(type);
		}
		return msg;
	}

	/**
	 * Mutable holder through which getMsgs returns the total row count beside the page. Being a
	 * non-static inner class, it is created through a helper instance.
	 */
	public class RecordCount {
		public int recordCount = 0;
	}
}
