package com.brasavel.asmack;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Registration;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

/**
 * 聊天服务器工具类: one instance per process. It owns the connection to the chat server, registers
 * and logs in the user, keeps the profile (vCard) and the friends (roster), sends messages and hands
 * every incoming message and presence to the app's listeners.
 *
 * The server is set by system properties: xmpp.host (default 127.0.0.1), xmpp.port (5222),
 * xmpp.service (the XMPP domain, "localhost") and xmpp.serviceAccount (the account that sends
 * notices, "service").
 */
public class XmppUtils
{
	private static final String TAG = "XMPP";

	private static XmppUtils xmppUtils = null;

	// 好友分组
	private static final String FRIEND_GROUP = "Friends";

	// A message carries its type code and its send time (epoch ms) as these packet properties.
	private static final String PROPERTY_MSG_TYPE = "msgType";
	private static final String PROPERTY_MSG_TIME = "msgTime";

	// vCard fields. The friend-request text and the delete marker are named after accounts; the
	// prefix keeps the element name a valid XML name whatever the account starts with.
	private static final String VCARD_NICK_NAME = "nickName";
	private static final String VCARD_LOGO = "Logo";
	private static final String VCARD_BUA_ID = "BUA_Id";
	private static final String VCARD_RELATION = "Relation_";
	private static final String VCARD_DELETE = "Delete_";

	private final String host;
	private final int port;
	private final String serviceName;
	private final String serviceAccount;

	private volatile XMPPConnection connection = null;
	private ConnectionConfiguration connectionConfig = null;
	private IConnectionListener connectionListener = null;

	private IAutoLoginOpenFire autoLoginOpenFire = null;
	private volatile AllMessageListener allMessageListener = null;
	private volatile AllPresenceListener allPresenceListener = null;

	private final PacketListener messageDispatcher = new MessageDispatcher();
	private final PacketListener presenceDispatcher = new PresenceDispatcher();

	private XmppUtils()
	{
		host = System.getProperty("xmpp.host", "127.0.0.1");
		port = Integer.parseInt(System.getProperty("xmpp.port", "5222"));
		serviceName = System.getProperty("xmpp.service", "localhost");
		serviceAccount = System.getProperty("xmpp.serviceAccount", "service");

		// Friend requests wait for the user (NewFriendMsgAdapter accepts or refuses them).
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		// Registered here as well as in smackx's smack.providers, which asmack builds do not read.
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
	}

	public static synchronized XmppUtils getInstance()
	{
		if (xmppUtils == null)
		{
			xmppUtils = new XmppUtils();
		}
		return xmppUtils;
	}

	public String getIp()
	{
		return host;
	}

	public int getPort()
	{
		return port;
	}

	/**
	 * The connection to the chat server, connected on first use (and again after it was closed or
	 * dropped). Null when the server cannot be reached.
	 */
	public synchronized XMPPConnection getConnection()
	{
		if (connection != null && !connection.isConnected())
		{
			closeConnection();
		}
		if (connection == null)
		{
			ConnectionConfiguration config = new ConnectionConfiguration(host, port, serviceName);
			config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
			config.setSASLAuthenticationEnabled(true);
			// The first presence goes out once the listeners are installed (PacketFilterManager),
			// so no offline message or pending friend request arrives before anyone listens.
			config.setSendPresence(false);
			XMPPConnection conn = new XMPPConnection(config);
			try
			{
				conn.connect();
			}
			catch (XMPPException e)
			{
				Log.e(TAG, "无法连接服务器 " + host + ":" + port, e);
				return null;
			}
			IConnectionListener listener = new IConnectionListener(conn);
			conn.addConnectionListener(listener);
			connectionConfig = config;
			connectionListener = listener;
			connection = conn;
		}
		return connection;
	}

	/**
	 * Closes the connection; the next getConnection() builds a new one. Safe to call again, also
	 * from the connection listener that the close itself notifies.
	 */
	public void closeConnection()
	{
		XMPPConnection conn;
		ConnectionConfiguration config;
		IConnectionListener listener;
		synchronized (this)
		{
			conn = connection;
			config = connectionConfig;
			listener = connectionListener;
			connection = null;
			connectionConfig = null;
			connectionListener = null;
		}
		if (conn != null)
		{
			// Smack's own reconnection must not bring a closed connection back.
			config.setReconnectionAllowed(false);
			listener.setNormalClose(true);
			conn.disconnect();
		}
	}

	/**
	 * Closes the given connection; null means the current one.
	 */
	public void closeConnection(XMPPConnection xmppConnection)
	{
		if (xmppConnection == null || xmppConnection == connection)
		{
			closeConnection();
		}
		else
		{
			xmppConnection.disconnect();
		}
	}

	public void setAutoLoginOpenFire(IAutoLoginOpenFire autoLoginOpenFire)
	{
		this.autoLoginOpenFire = autoLoginOpenFire;
	}

	/**
	 * Makes sure there is a connection, then runs the app's login (which also installs the
	 * listeners), whether or not this connection is already logged in.
	 */
	public void autoLoginOpenFire()
	{
		getConnection();
		if (autoLoginOpenFire != null)
		{
			autoLoginOpenFire.OpenFireLogin();
		}
	}

	/**
	 * Logs in on the current connection. True once logged in, also when it already was.
	 */
	public boolean loginUser(String account, String password)
	{
		XMPPConnection conn = getConnection();
		if (conn == null)
		{
			return false;
		}
		if (conn.isAuthenticated())
		{
			return true;
		}
		try
		{
			// No resource of our own: the server names the session, so the same account on a
			// second device gets a second session instead of replacing (and fighting) this one.
			conn.login(account, password, null);
			return true;
		}
		catch (XMPPException e)
		{
			Log.e(TAG, "登录失败 " + account, e);
			// Smack cannot retry a failed login on the same stream; the next try starts afresh.
			closeConnection();
			return false;
		}
	}

	/**
	 * In-band registration (XEP-0077).
	 *
	 * @return -1 未连接到服务器, 0 服务器未返回结果, 1 账号已经存在, 2 注册失败, 3 注册成功
	 */
	public int registerUser(String account, String password)
	{
		XMPPConnection conn = getConnection();
		if (conn == null)
		{
			return -1;
		}
		Registration registration = new Registration();
		registration.setType(IQ.Type.SET);
		registration.setTo(conn.getServiceName());
		Map<String, String> attributes = new HashMap<String, String>();
		attributes.put("username", account);
		attributes.put("password", password);
		registration.setAttributes(attributes);

		PacketCollector collector = conn.createPacketCollector(new AndFilter(new PacketIDFilter(
				registration.getPacketID()), new PacketTypeFilter(IQ.class)));
		conn.sendPacket(registration);
		IQ result = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();

		if (result == null)
		{
			return 0;
		}
		if (result.getType() == IQ.Type.ERROR)
		{
			XMPPError error = result.getError();
			if (error != null && "conflict".equals(error.getCondition()))
			{
				return 1;
			}
			Log.e(TAG, "注册失败 " + account + ": " + error);
			return 2;
		}
		return 3;
	}

	/**
	 * Writes my profile into my vCard; getUserVCardInfo returns it as "nickName", "Logo", "BUA_Id".
	 */
	public void setMyVcard(String nickName, String logo, String buaId) throws NetLinkFailedException
	{
		XMPPConnection conn = getLoggedInConnection();
		VCard vCard = loadMyVCard(conn);
		vCard.setField(VCARD_NICK_NAME, nickName);
		vCard.setField(VCARD_LOGO, logo);
		vCard.setField(VCARD_BUA_ID, buaId);
		saveMyVCard(conn, vCard);
	}

	/**
	 * Stores the text of my friend request to ta in my vCard; ta reads it through
	 * getUserVCardInfo(ta, me) under the key me + "_" + ta.
	 */
	public void setMyVcardRelation(String verifyText, String ta, String me) throws NetLinkFailedException
	{
		XMPPConnection conn = getLoggedInConnection();
		VCard vCard = loadMyVCard(conn);
		vCard.setField(VCARD_RELATION + me + "_" + ta, verifyText);
		saveMyVCard(conn, vCard);
	}

	/**
	 * Marks ta as deleted in my vCard (read on ta's side by getTaDeleteVcard).
	 */
	public void setMyDeleteVcard(String ta) throws NetLinkFailedException
	{
		XMPPConnection conn = getLoggedInConnection();
		VCard vCard = loadMyVCard(conn);
		vCard.setField(VCARD_DELETE + ta, "true");
		saveMyVCard(conn, vCard);
	}

	/**
	 * True when ta's vCard marks me as deleted.
	 */
	public boolean getTaDeleteVcard(String me, String ta) throws NetLinkFailedException
	{
		VCard vCard = loadVCard(getLoggedInConnection(), ta);
		return "true".equals(vCard.getField(VCARD_DELETE + me));
	}

	/**
	 * user's profile: "nickName", "Logo" (both "" when never written), "BUA_Id" ("0" when never
	 * written) and, under user + "_" + me, the text of user's friend request to me (null if none).
	 */
	public Map<String, Object> getUserVCardInfo(String me, String user) throws NetLinkFailedException
	{
		VCard vCard = loadVCard(getLoggedInConnection(), user);
		String nickName = vCard.getField(VCARD_NICK_NAME);
		String logo = vCard.getField(VCARD_LOGO);
		String buaId = vCard.getField(VCARD_BUA_ID);

		Map<String, Object> info = new HashMap<String, Object>();
		info.put("nickName", nickName == null ? "" : nickName);
		info.put("Logo", logo == null ? "" : logo);
		info.put("BUA_Id", buaId == null ? "0" : buaId);
		info.put(user + "_" + me, vCard.getField(VCARD_RELATION + user + "_" + me));
		return info;
	}

	/**
	 * The accounts (bare user names) in my roster.
	 */
	public List<String> getAllContacts() throws NetLinkFailedException
	{
		Roster roster = getLoggedInConnection().getRoster();
		List<String> contacts = new ArrayList<String>();
		for (RosterEntry entry : roster.getEntries())
		{
			contacts.add(StringUtils.parseName(entry.getUser()));
		}
		return contacts;
	}

	/**
	 * Puts ta in my friends group and asks ta for the friendship (ta receives "subscribe").
	 */
	public void addUser(String ta) throws NetLinkFailedException
	{
		XMPPConnection conn = getLoggedInConnection();
		try
		{
			conn.getRoster().createEntry(toJid(ta), ta, new String[] { FRIEND_GROUP });
		}
		catch (XMPPException e)
		{
			throw new NetLinkFailedException("添加好友失败 " + ta, e);
		}
	}

	/**
	 * True when ta is in my roster with a subscription in either direction, that is once one of us
	 * has accepted the other.
	 */
	public boolean isMyFriend(String ta) throws NetLinkFailedException
	{
		RosterEntry entry = getLoggedInConnection().getRoster().getEntry(toJid(ta));
		if (entry == null)
		{
			return false;
		}
		RosterPacket.ItemType type = entry.getType();
		return type == RosterPacket.ItemType.to || type == RosterPacket.ItemType.from
				|| type == RosterPacket.ItemType.both;
	}

	/**
	 * Accepts ta's request: ta receives "subscribed", and ta goes into my friends group.
	 */
	public boolean accedeAddFriend(String me, String ta) throws NetLinkFailedException
	{
		XMPPConnection conn = getLoggedInConnection();
		Presence subscribed = new Presence(Presence.Type.subscribed);
		subscribed.setTo(toJid(ta));
		conn.sendPacket(subscribed);
		try
		{
			conn.getRoster().createEntry(toJid(ta), ta, new String[] { FRIEND_GROUP });
		}
		catch (XMPPException e)
		{
			throw new NetLinkFailedException("添加好友失败 " + ta, e);
		}
		return true;
	}

	/**
	 * Refuses ta's request: ta receives "unsubscribed", the refusal of a subscription request,
	 * which the dispatcher hands to unsubscribeHandle.
	 */
	public boolean refuseAddFriend(String me, String ta) throws NetLinkFailedException
	{
		XMPPConnection conn = getLoggedInConnection();
		Presence unsubscribed = new Presence(Presence.Type.unsubscribed);
		unsubscribed.setTo(toJid(ta));
		conn.sendPacket(unsubscribed);
		return true;
	}

	/**
	 * Removes ta from my friends (the roster). False when ta was not in it.
	 */
	public boolean removeUserFromGroup(String ta) throws NetLinkFailedException
	{
		Roster roster = getLoggedInConnection().getRoster();
		RosterEntry entry = roster.getEntry(toJid(ta));
		if (entry == null)
		{
			return false;
		}
		try
		{
			roster.removeEntry(entry);
		}
		catch (XMPPException e)
		{
			throw new NetLinkFailedException("删除好友失败 " + ta, e);
		}
		return true;
	}

	/**
	 * Sends a chat message to the account to; the receiver gets type and time back from Msg.
	 * Only queues the packet, so it may run on any thread.
	 */
	public void sendMessage(String to, String body, MsgType type, String time) throws NetLinkFailedException
	{
		XMPPConnection conn = getLoggedInConnection();
		Message message = new Message(toJid(to), Message.Type.chat);
		message.setBody(body);
		message.setProperty(PROPERTY_MSG_TYPE, type.getType());
		message.setProperty(PROPERTY_MSG_TIME, time);
		conn.sendPacket(message);
	}

	public void setAllMessageListener(AllMessageListener allMessageListener)
	{
		this.allMessageListener = allMessageListener;
	}

	public void setAllPresenceListener(AllPresenceListener allPresenceListener)
	{
		this.allPresenceListener = allPresenceListener;
	}

	private String toJid(String account)
	{
		return account + "@" + serviceName;
	}

	private XMPPConnection getLoggedInConnection() throws NetLinkFailedException
	{
		XMPPConnection conn = connection;
		if (conn == null || !conn.isConnected() || !conn.isAuthenticated())
		{
			throw new NetLinkFailedException("未登录聊天服务器");
		}
		return conn;
	}

	/**
	 * account's vCard; empty when account never saved one.
	 */
	private VCard loadVCard(XMPPConnection conn, String account) throws NetLinkFailedException
	{
		VCard vCard = new VCard();
		try
		{
			vCard.load(conn, toJid(account));
		}
		catch (XMPPException e)
		{
			throw new NetLinkFailedException("读取资料失败 " + account, e);
		}
		return vCard;
	}

	private VCard loadMyVCard(XMPPConnection conn) throws NetLinkFailedException
	{
		VCard vCard = new VCard();
		try
		{
			vCard.load(conn);
		}
		catch (XMPPException e)
		{
			throw new NetLinkFailedException("读取资料失败", e);
		}
		return vCard;
	}

	private void saveMyVCard(XMPPConnection conn, VCard vCard) throws NetLinkFailedException
	{
		// The loaded packet still has the id of the load request.
		vCard.setPacketID(Packet.nextID());
		try
		{
			vCard.save(conn);
		}
		catch (XMPPException e)
		{
			throw new NetLinkFailedException("保存资料失败", e);
		}
	}

	/**
	 * Hands chat messages to the AllMessageListener: notices from the service account to
	 * handlerServiceMessage, the rest to handlerUserMessage. Only messages that carry one of the
	 * app's types are passed on; friend requests never travel as messages.
	 */
	private class MessageDispatcher implements PacketListener
	{
		@Override
		public void processPacket(Packet packet)
		{
			Message message = (Message) packet;
			AllMessageListener listener = allMessageListener;
			if (listener == null || message.getType() == Message.Type.error || message.getBody() == null)
			{
				return;
			}
			Object code = message.getProperty(PROPERTY_MSG_TYPE);
			MsgType type = code instanceof Integer ? MsgType.analyzeIntToMsgType((Integer) code) : null;
			if (type == null || type == MsgType.FRIENDREQ)
			{
				return;
			}
			Object time = message.getProperty(PROPERTY_MSG_TIME);
			Msg msg = new Msg(StringUtils.parseName(message.getFrom()), StringUtils.parseName(message.getTo()),
					message.getBody(), type, time == null ? String.valueOf(System.currentTimeMillis())
							: time.toString());
			if (serviceAccount.equals(msg.getFrom()))
			{
				listener.handlerServiceMessage(msg);
			}
			else
			{
				listener.handlerUserMessage(msg);
			}
		}
	}

	/**
	 * Hands each presence to the AllPresenceListener method of its type. The server delivers a
	 * refused friend request as "unsubscribed" (an "unsubscribe" that changes nothing on the
	 * requester's side never reaches the requester), and the app handles "ta refused or removed
	 * me" in unsubscribeHandle, so "unsubscribed" goes there too before unsubscribedHandle.
	 */
	private class PresenceDispatcher implements PacketListener
	{
		@Override
		public void processPacket(Packet packet)
		{
			Presence presence = (Presence) packet;
			AllPresenceListener listener = allPresenceListener;
			if (listener == null)
			{
				return;
			}
			switch (presence.getType())
			{
			case available:
				listener.availableHandle(presence);
				break;
			case unavailable:
				listener.unavailableHandle(presence);
				break;
			case subscribe:
				listener.subscribeHandle(presence);
				break;
			case subscribed:
				listener.subscribedHandle(presence);
				break;
			case unsubscribe:
				listener.unsubscribeHandle(presence);
				break;
			case unsubscribed:
				listener.unsubscribeHandle(presence);
				listener.unsubscribedHandle(presence);
				break;
			case error:
				listener.errorHandle(presence);
				break;
			}
		}
	}

	/**
	 * Installs the message and presence dispatchers on the current connection, then sends my first
	 * presence, after which the server delivers offline messages and pending friend requests. Run
	 * after every login; the same dispatchers are never installed twice on one connection.
	 */
	public class PacketFilterManager
	{
		private final PacketTypeFilter messageFilter = new PacketTypeFilter(Message.class);
		private final PacketTypeFilter presenceFilter = new PacketTypeFilter(Presence.class);

		public PacketFilterManager()
		{
		}

		public void setPacketFilterManager()
		{
			XMPPConnection conn = connection;
			if (conn == null)
			{
				return;
			}
			// A connection keeps one registration per listener object, so adding again replaces it.
			conn.addPacketListener(messageDispatcher, messageFilter);
			conn.addPacketListener(presenceDispatcher, presenceFilter);
			conn.sendPacket(new Presence(Presence.Type.available));
		}
	}

	/**
	 * 接收所有消息
	 */
	public interface AllMessageListener
	{
		void handlerUserMessage(Msg msg);

		void handlerServiceMessage(Msg msg);
	}

	/**
	 * 接收所有出席信息 (好友上下线、好友请求)
	 */
	public interface AllPresenceListener
	{
		void availableHandle(Presence presence);

		void unavailableHandle(Presence presence);

		void subscribeHandle(Presence presence);

		void subscribedHandle(Presence presence);

		void unsubscribeHandle(Presence presence);

		void unsubscribedHandle(Presence presence);

		void errorHandle(Presence presence);
	}

	/**
	 * 自动登录聊天服务器
	 */
	public interface IAutoLoginOpenFire
	{
		boolean OpenFireLogin();
	}
}
