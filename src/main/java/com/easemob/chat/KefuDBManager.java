package com.easemob.chat;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.EMMessage.Status;
import com.easemob.chat.KefuConversation.KefuConversationType;
import com.easemob.util.EMLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * DB操作相关的类
 *
 */
class KefuDBManager {
    private final static String TAG = KefuDBManager.class.getSimpleName();

    public final static String DATABASE_NAME = "_kefumsg.db";
    /**
     * Raising this number wipes all existing data through onUpgrade.
     */
    private final static int DATABASE_VERSION = 2;
    private final static String COLUMN_ID = "_id";
    private final static String COLUMN_MSG_ID = "msgid";
    private final static String COLUMN_MSG_TIME = "msgtime";
    private final static String COLUMN_MSG_DIR = "msgdir";
    private final static String COLUMN_PARTICIPANT = "participant";
    public final static String COLUMN_MSG_BODY = "msgbody";
    /** "groupname"字段对于消息不是群聊时为null **/
    private final static String COLUMN_MSG_GROUP = "groupname";
    private final static String COLUMN_MSG_ISACKED = "isacked";
    private final static String COLUMN_MSG_ISDELIVERED = "isdelivered";
    public final static String COLUMN_MSG_STATUS = "status";
    private final static String COLUMN_MSG_ISLISTENED = "islistened";

    private final static String COLUMN_MSG_TYPE = "msgtype"; // 消息类型，是否是群聊或聊天
    private final static String COLUMN_MSG_EXT_MSG_ID = "extMsgId";
    private final static String CHAT_TABLE_NAME = "chat";

    private final static String UNREAD_TABLE_NAME = "unreadcount";

    private final static String COLUMN_UNREAD_USERNAME = "username";

    private final static String COLUMN_UNREAD_COUNT = "count";

    private final static String CONVERSATION_LIST_TABLE_NAME = "conversation_list";
    // 单聊才有此字段
    private final static String COLUMN_CONVERSATION_LIST_USERNAME = "username";
    private final static String COLUMN_CONVERSATION_LIST_GROUP = "groupname";
    // 聊天扩展字段
    private final static String COLUMN_CONVERSATION_LIST_EXT = "ext";

    // 会话类型，对应KefuConversationType
    private final static String COLUMN_CONVERSATION_LIST_TYPE = "conversation_type";

    /**
     * msgid is not unique, so the same id can be stored twice. importMessages removes duplicates
     * itself; saveMessage does not check. participant and msgbody are NOT NULL, so SQLite rejects
     * a row with either one missing.
     */
    private static final String CREATE_CHAT_TABLE = "create table " + CHAT_TABLE_NAME + " ("
            + COLUMN_ID + " integer primary key autoincrement, " + COLUMN_MSG_ID + " text, " + COLUMN_MSG_TIME
            + " integer, " + COLUMN_MSG_DIR + " integer, " + COLUMN_MSG_ISACKED + " integer, "
            + COLUMN_MSG_ISDELIVERED
            + " integer, " + COLUMN_MSG_STATUS + " integer," + COLUMN_PARTICIPANT + " text not null, "
            + COLUMN_MSG_ISLISTENED + " integer, " + COLUMN_MSG_BODY + " text not null," + COLUMN_MSG_TYPE
            + " integer, " +
            COLUMN_MSG_EXT_MSG_ID
            + " text, " + COLUMN_MSG_GROUP + " text);";

    private static final String CREATE_UNREAD_COUNT_TABLE = "create table " + UNREAD_TABLE_NAME + " ("
            + COLUMN_UNREAD_USERNAME + " text primary key, " + COLUMN_UNREAD_COUNT + " integer);";

    /**
     * username is the primary key, but group rows leave it NULL. SQLite allows several NULLs in a
     * non-INTEGER primary key, so many group rows can exist side by side. They are told apart by
     * the groupname column instead.
     */
    private static final String CREATE_CONVERSATION_LIST_TABLE = "create table if not exists "
            + CONVERSATION_LIST_TABLE_NAME + " ("
            + COLUMN_CONVERSATION_LIST_USERNAME + " text primary key, "
            + COLUMN_CONVERSATION_LIST_GROUP + " text, "
            + COLUMN_CONVERSATION_LIST_EXT + " text, "
            + COLUMN_CONVERSATION_LIST_TYPE + " integer);";

    private static KefuDBManager instance = null;
    private Context appContext = null;

    private boolean isDBClosed = true;
    private String currentUserName = null;

    private KefuDBManager() {

    }

    /**
     * Switching users depends on closeDatabase here. It drops the shared open helper, so the next
     * database access builds a new one for the new currentUserName. Calling again with the same
     * name returns early and keeps the open file. The KefuDBManager object itself is reused across
     * users; only its fields change.
     */
    public synchronized static void initDB(String username) {

        EMLog.e(TAG, "initDB : " + username);

        if (instance != null) {
            if (instance.currentUserName != null && instance.currentUserName.equals(username)) {
                return;
            }
            instance.closeDatabase();

        }
        if (instance == null) {
            instance = new KefuDBManager();
            instance.appContext = EMChat.getInstance().getAppContext();
        }
        instance.currentUserName = username;
        instance.isDBClosed = false;
    }

    /**
     * Throws IllegalStateException until initDB has been called at least once.
     */
    public synchronized static KefuDBManager getInstance() {
        if (instance == null) {
            EMLog.e(TAG, "Please login first!");
            throw new IllegalStateException("Please login first!");
        }
        return instance;
    }

    public synchronized void closeDatabase() {

        try {
            EMChatDBOpenHelper.closeDB();
            EMLog.d(TAG, "close msg db");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "msgId" inside the "weichat" attribute is stored as extMsgId. Null is returned when the
     * attribute or key is missing, the value is empty or the literal "null", or reading it throws.
     */
    private String getEMMessageExtMsgId(EMMessage message) {
        try {
            JSONObject jsonExt = message.getJSONObjectAttribute("weichat");
            if (jsonExt == null) {
                return null;
            }
            String msgIdForAck = jsonExt.getString("msgId");
            if (TextUtils.isEmpty(msgIdForAck) || msgIdForAck.equals("null")) {
                return null;
            } else {
                return msgIdForAck;
            }
        } catch (Exception e) {
            return null;
        }
    }

    public boolean saveMessage(EMMessage message) {
        boolean ret = false;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_ID, message.getMsgId());
            values.put(COLUMN_MSG_TIME, message.getMsgTime());
            values.put(COLUMN_MSG_ISACKED, message.isAcked);
            values.put(COLUMN_MSG_ISDELIVERED, message.isDelivered);
            // Direction, chat type and status are stored as enum ordinals. Reordering Direct,
            // ChatType, Status or KefuConversationType would change how existing rows read back.
            values.put(COLUMN_MSG_DIR, message.direct.ordinal());
            values.put(COLUMN_MSG_TYPE, message.getChatType().ordinal());
            String msgExtId = getEMMessageExtMsgId(message);
            if (msgExtId != null) {
                values.put(COLUMN_MSG_EXT_MSG_ID, msgExtId);
            }
            EMMessage.Status status = message.status;
            // Rows written by this method never carry INPROGRESS.
            if (status == EMMessage.Status.INPROGRESS) {
                status = EMMessage.Status.CREATE;
                // sql会保存为CREATE状态
            }
            values.put(COLUMN_MSG_STATUS, status.ordinal());
            String participate;

            // The participant is always the other side: the recipient when the current user sent
            // the message, otherwise the sender. For group messages this is the member who sent
            // it, while the group id goes into the groupname column and becomes the conversation
            // id. A null sender throws, is caught below, and returns false.
            if (message.getFrom().equals(currentUserName)) {
                participate = message.getTo();
            } else {
                participate = message.getFrom();
            }
            // 会话ID：单聊为对方用户名，群聊为群组ID
            String conversationId = participate;
            values.put(COLUMN_PARTICIPANT, participate);
            values.put(COLUMN_MSG_BODY, MessageEncoder.getJSONMsg(message, true));

            if (message.getChatType() == ChatType.Chat) {
                values.putNull(COLUMN_MSG_GROUP);
            } else {
                values.put(COLUMN_MSG_GROUP, message.getTo());
                conversationId = message.getTo();
            }

            values.put(COLUMN_MSG_ISLISTENED, message.isListened() ? 1 : 0);

            // Messages whose participant is exactly "bot" are not inserted, but a conversation row
            // is still added for them below.
            if (participate.equals("bot")) {
                // 客服机器人的消息不保存
            } else {
                db.insert(CHAT_TABLE_NAME, null, values);
            }

            boolean isGroup = message.getChatType() != ChatType.Chat;
            KefuConversationType type = KefuConversation.msgType2ConversationType(conversationId, message.getChatType());

            String userorgroup = null;
            if (!isGroup) {
                userorgroup = participate;
            } else {
                userorgroup = (String) values.get(COLUMN_MSG_GROUP);
            }

            // addConversation only inserts when no row exists, so calling it for every saved
            // message leaves one row per conversation.
            addConversation(userorgroup, type);
            EMLog.d(TAG, "save msg to db");
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            EMLog.e(TAG, "save msg has error: " + e);

        }
        return ret;
    }

    /**
     * 更新消息体
     *
     */
    public boolean updateMessageBody(EMMessage msg) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            ContentValues values = new ContentValues();
            String msgId = msg.getMsgId();
            String messageBody = MessageEncoder.getJSONMsg(msg, true);
            values.put(COLUMN_MSG_BODY, messageBody);
            // An unknown msgId updates no rows but still returns true.
            db.update("chat", values, "msgid = ?", new String[] {
                    msgId
            });
            EMLog.d(TAG, "update msg:" + msgId + " messagebody:" + messageBody);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The participant or group is read before deleting, because once the row is gone the
     * conversation it belonged to can no longer be found. If msgId matches nothing, nothing is
     * deleted and the conversation list is left alone.
     */
    public void deleteMessage(String msgId) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();

            boolean isGroup = false;
            String participate = "";

            Cursor cursor = db.rawQuery(
                    "select " + COLUMN_PARTICIPANT + ", " + COLUMN_MSG_GROUP + " from " + CHAT_TABLE_NAME
                            + " where " + COLUMN_MSG_ID + " = ? limit 1", new String[] {
                            msgId
            });
            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return;
            }

            if (cursor.getString(1) == null) {
                participate = cursor.getString(0);
                isGroup = false;
            } else {
                participate = cursor.getString(1);
                isGroup = true;
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            int ret = db.delete(CHAT_TABLE_NAME, COLUMN_MSG_ID + " = ?", new String[] {
                    msgId
            });
            EMLog.d(TAG, "delete msg:" + msgId + " return:" + ret);
            // The conversation row is removed only when this was its last message.
            deleteConversationIfNoMessages(participate, isGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Group rows are keyed by group name and single-chat rows by participant. The cursor must
     * contain both columns; a null cursor gives "".
     */
    private String getUserNameFromCursor(Cursor cursor) {

        if (cursor == null) {
            return "";

        }
        boolean isGroup = !cursor.isNull(cursor.getColumnIndex(COLUMN_MSG_GROUP));

        String participate = !isGroup ? cursor.getString(cursor.getColumnIndex(COLUMN_PARTICIPANT)) : cursor
                .getString(cursor.getColumnIndex(COLUMN_MSG_GROUP));

        return participate;
    }

    /**
     * 根据群组名等信息，查询conversationtype值
     *
     */
    KefuConversationType queryConversationType(boolean isGroup, String participate, SQLiteDatabase db) {
        // The type is read from the first conversation row for that name. Values that match no
        // known type fall back to Chat in intToConvType.
        String selectColumnName = isGroup ? COLUMN_CONVERSATION_LIST_GROUP : COLUMN_CONVERSATION_LIST_USERNAME;

        Cursor tempCursor = db.rawQuery("select " + COLUMN_CONVERSATION_LIST_TYPE + " from "
                + CONVERSATION_LIST_TABLE_NAME + " where " + selectColumnName + " = ?", new String[] {
                participate
        });
        tempCursor.moveToFirst();
        int typeint = tempCursor.getInt(0);
        tempCursor.close();

        return intToConvType(typeint);
    }

    /**
     * 加载每个“participants”对应的最近一条消息
     *
     */
    public Hashtable<String, KefuConversation> loadAllParticipantsWithOneMsg() {
        Hashtable<String, KefuConversation> results = new Hashtable<String, KefuConversation>();
        try {

            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();

            // With a single MAX() aggregate, SQLite takes the bare "*" columns from the row
            // holding the largest msgtime in each group. loadMsgFromCursor therefore reads the
            // newest message, and msgCount is the total for that conversation. Only conversations
            // still listed in conversation_list are returned. When two rows share the top msgtime,
            // which one is returned is not fixed.
            String sqlChats = "SELECT " + "*" + ", MAX(" + COLUMN_MSG_TIME + ")" + ", COUNT(*) AS msgCount"
                    + " FROM " + CHAT_TABLE_NAME + " AS A " + " where " + "A." + COLUMN_MSG_GROUP
                    + " is null and A." + COLUMN_PARTICIPANT + " in (select "
                    + COLUMN_CONVERSATION_LIST_USERNAME + " from " + CONVERSATION_LIST_TABLE_NAME + ")"
                    + " GROUP BY " + COLUMN_PARTICIPANT + " ";

            String sqlGroups = "SELECT " + "*" + ", MAX(" + COLUMN_MSG_TIME + ")" + ", COUNT(*) AS msgCount"
                    + " FROM " + CHAT_TABLE_NAME + " AS A " + " where " + "A." + COLUMN_MSG_GROUP
                    + " is not null and A." + COLUMN_MSG_GROUP + " in (select "
                    + COLUMN_CONVERSATION_LIST_GROUP + " from " + CONVERSATION_LIST_TABLE_NAME + ")"
                    + " GROUP BY " + COLUMN_MSG_GROUP + " ";

            String[] sqls = {
                    sqlChats, sqlGroups
            };
            for (String sql : sqls) {
                Cursor cursor = db.rawQuery(sql, null);
                if (!cursor.moveToFirst()) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    continue;
                }
                do {

                    EMMessage msg = loadMsgFromCursor(cursor);
                    long msgCount = cursor.getLong(cursor.getColumnIndex("msgCount"));

                    List<EMMessage> chatHistory = new LinkedList<EMMessage>();
                    chatHistory.add(msg);

                    boolean isGroup = !cursor.isNull(cursor.getColumnIndex(COLUMN_MSG_GROUP));

                    String participate = getUserNameFromCursor(cursor);

                    KefuConversationType convType = queryConversationType(isGroup, participate, db);
                    KefuConversation conversation = new KefuConversation(participate, chatHistory,
                            convType, msgCount);
                    results.put(participate, conversation);

                } while (cursor.moveToNext());

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * Unknown numbers map to Chat.
     */
    private KefuConversationType intToConvType(int type) {
        if (type == KefuConversationType.Chat.ordinal()) {
            return KefuConversationType.Chat;
        }
        if (type == KefuConversationType.ChatRoom.ordinal()) {
            return KefuConversationType.ChatRoom;
        }
        if (type == KefuConversationType.GroupChat.ordinal()) {
            return KefuConversationType.GroupChat;
        }
        return KefuConversationType.Chat;
    }

    /**
     * 加载每个“participants”对应的最近至多“limit”条消息
     *
     * @param limit
     *            每个会话至多加载的消息数目
     * @return 会话名到会话的映射
     */
    public Hashtable<String, KefuConversation> loadAllParticipantsWithMsgs(int limit) {
        Hashtable<String, KefuConversation> results = new Hashtable<String, KefuConversation>();
        EMMessage msg = null;
        try {

            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();

            // Rows are sorted by conversation, then newest first, so each conversation forms one
            // contiguous run. The loop below keeps the first limit rows of each run and counts the
            // rest. Example: limit 2 and times 30, 20, 10 for one participant give list [30, 20],
            // counter 3, reversed to [20, 30].
            String sqlChats = "select * from " + CHAT_TABLE_NAME + " where " + COLUMN_MSG_GROUP
                    + " is null and " + COLUMN_PARTICIPANT + " in (select "
                    + COLUMN_CONVERSATION_LIST_USERNAME + " from " + CONVERSATION_LIST_TABLE_NAME + ")"
                    + " order by " + COLUMN_PARTICIPANT + ", " + COLUMN_MSG_TIME + " desc";

            String sqlGroups = "select * from " + CHAT_TABLE_NAME + " where " + COLUMN_MSG_GROUP
                    + " is not null and " + COLUMN_MSG_GROUP + " in (select " + COLUMN_CONVERSATION_LIST_GROUP
                    + " from " + CONVERSATION_LIST_TABLE_NAME + ")" + " order by " + COLUMN_MSG_GROUP + ", "
                    + COLUMN_MSG_TIME + " desc";
            String[] sqls = {
                    sqlChats, sqlGroups
            };

            for (String sql : sqls) {
                Cursor cursor = db.rawQuery(sql, null);
                if (!cursor.moveToFirst()) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }

                    continue;
                }

                String prevUserName = null;
                List<EMMessage> list = null;
                long counter = 0;
                boolean isGroup = false;
                KefuConversationType convType = KefuConversationType.Chat;

                do {
                    String participate = getUserNameFromCursor(cursor);

                    if (prevUserName != null && prevUserName.equals(participate)) {
                        // Once the list is full, rows are only counted, not decoded. The first row
                        // of each run is always added below, so every conversation holds at least
                        // one message even when limit is zero or negative.
                        if (list.size() < limit) {
                            msg = loadMsgFromCursor(cursor);
                            list.add(msg);
                        }

                        counter++;

                    } else if (prevUserName == null || !prevUserName.equals(participate)) {
                        if (prevUserName != null) {
                            Collections.reverse(list); // 逆转列表顺序,得到按时间升序

                            KefuConversation conversation = new KefuConversation(prevUserName, list,
                                    convType, counter);
                            results.put(prevUserName, conversation);
                        }

                        list = new LinkedList<EMMessage>();
                        msg = loadMsgFromCursor(cursor);

                        list.add(msg);
                        isGroup = !cursor.isNull(cursor.getColumnIndex(COLUMN_MSG_GROUP));
                        prevUserName = participate;
                        counter = 1;
                        convType = queryConversationType(isGroup, participate, db);
                    }

                } while (cursor.moveToNext());

                // The last run has no following row to trigger a flush, so it is stored here after
                // the loop.
                if (prevUserName != null) {
                    Collections.reverse(list); // 逆转列表顺序,得到按时间升序
                    KefuConversation conversation = new KefuConversation(prevUserName, list, convType, counter);
                    results.put(prevUserName, conversation);
                }

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    // 客服扩展
    public long getConversationMessageCount(String participate, boolean isGroup) {
        long results = 0;
        // This call sits outside the try, so an error opening the database reaches the caller
        // instead of yielding 0.
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        try {
            String sql = null;
            String toGroup = !isGroup ? COLUMN_PARTICIPANT : COLUMN_MSG_GROUP;

            // Group rows also carry a participant, the sender, so a single chat counts only rows
            // without a group.
            sql = "select count(*) as " + "msgCount" + " from " + CHAT_TABLE_NAME + " where " + toGroup
                    + " = ?" + (!isGroup ? " and " + COLUMN_MSG_GROUP + " is null" : "");

            Cursor cursor = db.rawQuery(sql, new String[] {
                    participate
            });

            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return 0;
            }

            results = cursor.getLong(0);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return results;
    }

    // 根据消息ID获取消息
    public EMMessage getMessage(String msgId) {
        EMMessage msg = null;
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_MSG_ID
                    + " = ?", new String[] {
                    msgId
            });

            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                return msg;
            }
            msg = loadMsgFromCursor(cursor);

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        EMLog.d(TAG, "load msg msgId:" + msgId);
        return msg;

    }

    // 根据消息ID判断消息是否存在
    public boolean isMessageExisted(String msgId) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_MSG_ID
                    + " = ?", new String[] {
                    msgId
            });

            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return false;
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    // 根据消息中的外部标识ID来查询数据库中是否存在这些消息
    public boolean isMessageExistedByExtMsgId(String extMsgId) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_MSG_EXT_MSG_ID
                    + " = ?", new String[] {
                    extMsgId
            });

            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return false;
            }

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 获取所有对应的单人用户名
     */
    public List<String> findAllParticipantsWithMsg() {
        ArrayList<String> participants = new ArrayList<String>();
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = db.rawQuery("select distinct " + COLUMN_CONVERSATION_LIST_USERNAME + " from "
                    + CONVERSATION_LIST_TABLE_NAME + " where " + COLUMN_CONVERSATION_LIST_GROUP + " is null",
                    null);
            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                return participants;
            }
            do {
                participants.add(cursor.getString(0));
            } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            EMLog.d(TAG, "load participants size:" + participants.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return participants;
    }

    /**
     * 获取所有对应的组名
     */
    public List<String> findAllGroupsWithMsg() {
        ArrayList<String> groups = new ArrayList<String>();
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = db.rawQuery("select distinct " + COLUMN_CONVERSATION_LIST_GROUP + " from "
                    + CONVERSATION_LIST_TABLE_NAME + " where " + COLUMN_CONVERSATION_LIST_USERNAME
                    + " is null", null);
            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }

                return groups;
            }
            do {
                groups.add(cursor.getString(0));
            } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            EMLog.d(TAG, "load msg groups size:" + groups.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groups;
    }

    /**
     * 获取某个对话用户的具体消息
     *
     */
    public List<EMMessage> loadMessages(String participate, ChatType type) {
        ArrayList<EMMessage> msgList = new ArrayList<EMMessage>();
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();

            Cursor cursor = null;
            // A single chat only matches rows without a group, while group and chat room history
            // is selected by group name. Both are returned oldest first.
            if (type == ChatType.Chat) {
                cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_PARTICIPANT
                        + " = ? and " + COLUMN_MSG_GROUP + " is null order by " + COLUMN_MSG_TIME, new String[] {
                        participate
                });

            } else {
                // 群聊&聊天室
                cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_MSG_GROUP
                        + " = ? order by " + COLUMN_MSG_TIME, new String[] {
                        participate
                });

            }
            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return msgList;
            }
            do {
                EMMessage msg = loadMsgFromCursor(cursor);
                msgList.add(msg);
            } while (cursor.moveToNext());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        EMLog.d(TAG, "load msgs size:" + msgList.size() + " for username:" + participate);
        return msgList;
    }

    /**
     * 某个对话中的翻页功能，从指定消息开始加载较旧或较新的消息
     *
     * @param participate
     *            chat participate
     * @param isLoadDirectionToOld
     *            true 加载startMsgId之前较旧的消息，false 加载startMsgId之后较新的消息
     * @param startMsgId
     *            起始消息ID，为null时从最新的消息开始
     * @param pagesize
     *            每页条数，小于等于0时为20
     * @return a list of EMMessage
     */
    public List<EMMessage> findMoreMessages(String participate, boolean isLoadDirectionToOld, String startMsgId,
            int pagesize) {
        ArrayList<EMMessage> msgList = new ArrayList<EMMessage>();
        if (pagesize <= 0) {
            pagesize = 20;
        }
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = null;
            if (startMsgId != null) {

                // The in-memory copy is tried first and the database only when it is missing;
                // without a start message there is nothing to page from.
                EMMessage message = KefuChatManager.getInstance().getMessage(startMsgId);
                if (message == null) {
                    // 内存中找不到时从DB中查询
                    message = getMessage(startMsgId);
                    if (message == null) {
                        EMLog.e(TAG, "can't find message for startMsgId");
                        return msgList;
                    }
                }

                if (!isLoadDirectionToOld) {
                    cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_PARTICIPANT
                            + " = ? and " + COLUMN_MSG_TIME + " > ? and " + COLUMN_MSG_GROUP
                            + " is null order by " + COLUMN_MSG_TIME + " asc limit ?", new String[] {
                            participate, message.getMsgTime() + "", pagesize + ""
                    });
                } else {
                    // Loading older messages takes the newest pagesize rows before the start. They
                    // are read back from last to first below, so the list runs oldest first.
                    cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_PARTICIPANT
                            + " = ? and " + COLUMN_MSG_TIME + " < ? and " + COLUMN_MSG_GROUP
                            + " is null order by " + COLUMN_MSG_TIME + " desc limit ?", new String[] {
                            participate, message.getMsgTime() + "", pagesize + ""
                    });
                }

            } else {
                cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_PARTICIPANT
                        + " = ? and " + COLUMN_MSG_GROUP + " is null order by " + COLUMN_MSG_TIME
                        + " desc limit ?", new String[] {
                        participate, pagesize + ""
                });
            }
            if (!isLoadDirectionToOld) {
                if (!cursor.moveToNext()) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return msgList;
                }
                do {
                    EMMessage msg = loadMsgFromCursor(cursor);
                    msgList.add(msg);
                } while (cursor.moveToNext());

            } else {
                if (!cursor.moveToLast()) {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    return msgList;
                }
                do {
                    EMMessage msg = loadMsgFromCursor(cursor);
                    msgList.add(msg);
                } while (cursor.moveToPrevious());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return msgList;
    }

    // 客服系统扩展
    public List<EMMessage> findMessages(String participate, String startMsgId,
            int pagesize) {
        ArrayList<EMMessage> msgList = new ArrayList<EMMessage>();
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = null;
            if (startMsgId != null) {

                EMMessage message = KefuChatManager.getInstance().getMessage(startMsgId);
                if (message == null) {
                    EMLog.e(TAG, "can't find message for startMsgId");
                    return msgList;
                }

                cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_PARTICIPANT
                        + " = ? and " + COLUMN_MSG_TIME + " < ? and " + COLUMN_MSG_GROUP
                        + " is null order by " + COLUMN_MSG_TIME + " desc limit ?", new String[] {
                        participate, message.getMsgTime() + "", pagesize + ""
                });

            } else {
                cursor = db.rawQuery("select * from " + CHAT_TABLE_NAME + " where " + COLUMN_PARTICIPANT
                        + " = ? and " + COLUMN_MSG_GROUP + " is null order by " + COLUMN_MSG_TIME
                        + " desc limit ?", new String[] {
                        participate, pagesize + ""
                });
            }

            // Reading from last to first turns the descending query into a list ordered oldest
            // first.
            if (!cursor.moveToLast()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return msgList;
            }

            do {
                EMMessage msg = loadMsgFromCursor(cursor);
                msgList.add(msg);
            } while (cursor.moveToPrevious());

            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        EMLog.d(TAG, "load msgs size:" + msgList.size() + " for participate:" + participate);
        return msgList;
    }

    /**
     * The JSON body is decoded first, then the row's columns override id, time, direction, status
     * and flags. Any direction other than SEND reads as RECEIVE. A status outside the four listed
     * keeps whatever the decoded body had.
     */
    private EMMessage loadMsgFromCursor(Cursor cursor) {
        String msgBody = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_BODY));
        EMMessage msg = MessageEncoder.getMsgFromJson(msgBody);
        msg.setMsgId(cursor.getString(cursor.getColumnIndex(COLUMN_MSG_ID)));
        msg.setMsgTime(cursor.getLong(cursor.getColumnIndex(COLUMN_MSG_TIME)));
        int dir = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_DIR));
        if (dir == EMMessage.Direct.SEND.ordinal()) {
            msg.direct = Direct.SEND;
        } else {
            msg.direct = Direct.RECEIVE;
        }

        int status = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_STATUS));
        if (status == EMMessage.Status.CREATE.ordinal()) {
            msg.status = EMMessage.Status.CREATE;
        } else if (status == EMMessage.Status.INPROGRESS.ordinal()) {
            msg.status = EMMessage.Status.INPROGRESS;
        } else if (status == EMMessage.Status.SUCCESS.ordinal()) {
            msg.status = EMMessage.Status.SUCCESS;
        } else if (status == EMMessage.Status.FAIL.ordinal()) {
            msg.status = EMMessage.Status.FAIL;
        }

        int isAcked = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_ISACKED));
        if (isAcked == 0) {
            msg.isAcked = false;
        } else {
            msg.isAcked = true;
        }

        int isDelivered = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_ISDELIVERED));
        if (isDelivered == 0) {
            msg.isDelivered = false;
        } else {
            msg.isDelivered = true;
        }

        int isListened = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_ISLISTENED));
        // 1 : true 0 : false
        msg.setListened(isListened == 1);

        // Every loaded message is marked read; per-conversation unread numbers live in the
        // unreadcount table instead.
        msg.setUnread(false);

        String groupId = cursor.getString(cursor.getColumnIndex(COLUMN_MSG_GROUP));
        if (groupId == null) {
            msg.setChatType(ChatType.Chat);
        } else {

            // The msgtype column matters only for group rows: ChatRoom is restored from it, and
            // anything else becomes GroupChat.
            int type = cursor.getInt(cursor.getColumnIndex(COLUMN_MSG_TYPE));
            msg.setChatType(ChatType.GroupChat);
            if (type == ChatType.ChatRoom.ordinal()) {
                msg.setChatType(ChatType.ChatRoom);

            }

            msg.setTo(groupId);
        }

        return msg;
    }

    /**
     * 删除与某用户的聊天消息
     *
     */
    public void deleteChatMsgs(String participate) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            int ret = db.delete(CHAT_TABLE_NAME, COLUMN_PARTICIPANT + " = ? and " + COLUMN_MSG_GROUP
                    + " is null", new String[] {
                    participate
            });
            EMLog.d(TAG, "delete chat msgs with:" + participate + " return:" + ret);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 保存会话
     *
     * @param userOrGroupName
     * @param type
     */
    public void addConversation(String userOrGroupName, KefuConversationType type) {
        // Every type other than Chat is stored under the group column. When the conversation
        // already exists, the insert does nothing and the stored type is not changed.
        boolean isGroup = type == KefuConversationType.Chat ? false : true;
        int typeInt = type.ordinal();

        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            EMLog.d(TAG, "add converstion with:" + userOrGroupName);

            String columnName = !isGroup ? COLUMN_CONVERSATION_LIST_USERNAME
                    : COLUMN_CONVERSATION_LIST_GROUP;
            String sql = "insert into " + CONVERSATION_LIST_TABLE_NAME + " (" + columnName + ","
                    + COLUMN_CONVERSATION_LIST_TYPE + ")"
                    + " select ?,?"
                    + " where not exists (select null from " + CONVERSATION_LIST_TABLE_NAME + " where "
                    + columnName + " = ?)";

            db.execSQL(sql, new Object[] {
                    userOrGroupName, typeInt, userOrGroupName
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the conversation row only when no chat row of that kind still refers to that name.
     */
    void deleteConversationIfNoMessages(String userOrGroupName, boolean isGroup) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            String chatColumnName = !isGroup ? COLUMN_PARTICIPANT : COLUMN_MSG_GROUP;
            String convColumnName = !isGroup ? COLUMN_CONVERSATION_LIST_USERNAME
                    : COLUMN_CONVERSATION_LIST_GROUP;
            String sql = "delete from " + CONVERSATION_LIST_TABLE_NAME
                    + " where " + convColumnName + " = ?"
                    + " and "
                    + " not exists (select null from " + CHAT_TABLE_NAME + " where " + chatColumnName
                    + " = ?" + (!isGroup ? " and " + COLUMN_MSG_GROUP + " is null" : "") + ")";

            db.execSQL(sql, new String[] {
                    userOrGroupName, userOrGroupName
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the conversation row is removed; its messages stay in the chat table. The load methods
     * skip them afterwards, because they only return conversations still present in
     * conversation_list.
     */
    public void deleteConversation(String userOrGroupName, boolean isGroup) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            String columnName = !isGroup ? COLUMN_CONVERSATION_LIST_USERNAME : COLUMN_CONVERSATION_LIST_GROUP;

            db.execSQL("delete from " + CONVERSATION_LIST_TABLE_NAME + " where " + columnName + " = ?",
                    new String[] {
                            userOrGroupName
                    });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否已经存在（群）会话
     *
     * @param userOrGroupName
     * @param isGroup
     * @return
     */
    public boolean hasConversation(String userOrGroupName, boolean isGroup) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            Cursor cursor = null;
            if (!isGroup) {

                cursor = db.rawQuery("select count(*) from " + CONVERSATION_LIST_TABLE_NAME + " where "
                        + COLUMN_CONVERSATION_LIST_USERNAME + " = ? and "
                        + COLUMN_CONVERSATION_LIST_GROUP
                        + " is null", new String[] {
                        userOrGroupName
                });

            } else {
                cursor = db.rawQuery("select count(*) from " + CONVERSATION_LIST_TABLE_NAME + " where "
                        + COLUMN_CONVERSATION_LIST_USERNAME + " is null and " + COLUMN_CONVERSATION_LIST_GROUP
                        + " = ?", new String[] {
                        userOrGroupName
                });

            }
            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return false;
            }
            int count = cursor.getInt(0);
            EMLog.d(TAG, "has converstion:" + userOrGroupName + " isGroup:" + isGroup + " count:" + count);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return count > 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新消息已读（已送达）状态
     *
     */
    public void updateMessageAck(String msgId, boolean isAcked) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_ISACKED, isAcked);
            db.update(CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[] {
                    msgId
            });
            EMLog.d(TAG, "update msg:" + msgId + " ack:" + isAcked);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新消息的收听状态
     *
     */
    public void updateMessageListened(String msgId, boolean isListened) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_MSG_ISLISTENED, isListened);
            db.update(CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[] {
                    msgId
            });
            EMLog.d(TAG, "update msg:" + msgId + " isListened:" + isListened);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新消息ID
     *
     */
    public void updateMessageId(String oldMsgId, String newMsgId) {
        // Concatenating "" turns a null new id into the text "null".
        ContentValues values = new ContentValues();
        values.put(COLUMN_MSG_ID, newMsgId + "");
        getInstance().updateMessage(oldMsgId, values);
    }

    /**
     * Unlike most methods here, errors from opening or updating are not caught.
     */
    public void updateMessage(String msgId, ContentValues values) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        db.update(CHAT_TABLE_NAME, values, COLUMN_MSG_ID + " = ?", new String[] {
                msgId
        });
    }

    /**
     * 导入单条消息
     *
     * @param msg
     * @return
     */
    public boolean importMessage(EMMessage msg) {
        msg.status = Status.SUCCESS;
        msg.isAcked = true;
        msg.isDelivered = true;
        if (msg.getMsgId() == null) {
            msg.setMsgId(Long.toString(System.currentTimeMillis()));
        }
        if (msg.getFrom() == null) {
            EMLog.e(TAG, "import msg error: msg from is null");
            return false;
        }
        if (msg.getTo() == null) {
            EMLog.e(TAG, "import msg error: msg to is null");
            return false;
        }

        return saveMessage(msg);

    }

    /**
     * 导入一批消息
     *
     * @param msgs
     */
    public synchronized void importMessages(List<EMMessage> msgs) {
        Map<String, EMMessage> tempMsg = new HashMap<String, EMMessage>();
        for (EMMessage msg : msgs) {
            tempMsg.put(msg.getMsgId(), msg);
        }

        // Ids are checked 1000 at a time and saved 300 per transaction. Example: 2500 messages
        // give id lookups of 1000, 1000 and 500, then inserts in chunks of 300 for whatever is
        // left.
        int SEARCH_BATCH_LIMIT = 1000;
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
        // 分批查询已存在的消息ID，将重复的消息剔除
        while (msgs.size() > 0) {
            StringBuilder buffer = new StringBuilder();
            boolean firstone = true;

            buffer.append("(");
            int counter = 0;
            while (msgs.size() > 0) {
                if (counter >= SEARCH_BATCH_LIMIT)
                    break;

                EMMessage msg = msgs.remove(0);
                // 转义单引号，避免消息ID破坏SQL语句
                String escapedMsgId = String.valueOf(msg.getMsgId()).replace("'", "''");
                if (firstone) {
                    buffer.append("'" + escapedMsgId + "'");
                    firstone = false;
                } else {
                    buffer.append(", '" + escapedMsgId + "'");
                }
                counter++;
            }
            buffer.append(")");

            String sql = "select " + COLUMN_MSG_ID + " from " + CHAT_TABLE_NAME + " where "
                    + COLUMN_MSG_ID + " in " + buffer.toString();
            Cursor cursor = db.rawQuery(sql, new String[0]);

            boolean noDuplicate = false;
            if (!cursor.moveToFirst()) {
                noDuplicate = true;
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            if (!noDuplicate) {
                do {
                    String msgId = cursor.getString(0);
                    // An id already in the chat table drops that message from the import.
                    tempMsg.remove(msgId);
                } while (cursor.moveToNext());

                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }

        // The rebuilt list follows HashMap iteration order, not the input order.
        msgs.clear();
        for (EMMessage msg : tempMsg.values()) {
            msgs.add(msg);
        }

        int BATCH_LIMIT = 300;

        while (msgs.size() > 0) {
            int counter = 0;
            db.beginTransaction();
            try {
                while (msgs.size() > 0) {
                    if (counter >= BATCH_LIMIT) {
                        break;
                    }

                    EMMessage msg = msgs.remove(0);
                    // Null entries are skipped without counting toward the batch size.
                    if (msg == null) {
                        continue;
                    }
                    // saveMessage uses the same cached writable database, so its inserts join this
                    // transaction. It catches its own errors, so one bad message does not stop the
                    // batch from committing.
                    saveMessage(msg);

                    counter++;
                }

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * A missing row gives 0, a stored negative count is read as 0, and any error gives 0.
     */
    public int getConversationUnreadCount(String participate) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName)
                    .getReadableDatabase();

            int count = 0;
            Cursor cursor = db.rawQuery("select " + COLUMN_UNREAD_COUNT + " from " + UNREAD_TABLE_NAME
                    + " where " + COLUMN_UNREAD_USERNAME + " = ?", new String[] {
                    participate
            });

            // Only the first matching row is read; username is the primary key, so there is at
            // most one.
            if (cursor.moveToFirst()) {
                count = cursor.getInt(cursor.getColumnIndex(COLUMN_UNREAD_COUNT));
            }

            if (cursor != null) {
                cursor.close();
            }

            return count < 0 ? 0 : count;
        } catch (Exception e) {
            return 0;
        }

    }

    public void saveConversationUnreadCount(String participate, int count) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_UNREAD_USERNAME, participate);
            values.put(COLUMN_UNREAD_COUNT, count);
            // username is the table's primary key, so replace overwrites the existing count
            // instead of adding a second row. Errors are ignored.
            db.replace(UNREAD_TABLE_NAME, null, values);

        } catch (Exception e) {
        }
    }

    public void deleteConversationUnreadrecord(String participate) {
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getWritableDatabase();
            db.delete(UNREAD_TABLE_NAME, COLUMN_UNREAD_USERNAME + " = ?", new String[] {
                    participate
            });

        } catch (Exception e) {
        }

    }

    public List<String> getConversationsUnread() {
        ArrayList<String> conversations = new ArrayList<String>();
        try {
            SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName)
                    .getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + UNREAD_TABLE_NAME, new String[0]);

            if (!cursor.moveToFirst()) {
                if (cursor != null) {
                    cursor.close();
                }
                return conversations;
            }

            do {
                // Columns 0 and 1 are username and count, in the order the table was created.
                String username = cursor.getString(0);
                int count = cursor.getInt(1);
                if (count > 0) {
                    conversations.add(username);
                }
            } while (cursor.moveToNext());

            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {

        }
        return conversations;
    }

    /**
     * 设置会话的扩展字段
     *
     */
    public void setExtField(String participate, String ext) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        try {
            ContentValues values = new ContentValues();
            // A null ext is stored as "". Only rows matched by username are updated, so group
            // rows, whose username is null, are never touched.
            values.put(COLUMN_CONVERSATION_LIST_EXT, ext == null ? "" : ext);
            String field = COLUMN_CONVERSATION_LIST_USERNAME;
            db.update(CONVERSATION_LIST_TABLE_NAME, values, field + " = ?", new String[] {
                    participate
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取会话的扩展字段
     *
     */
    public String getExtField(String participate) {
        SQLiteDatabase db = EMChatDBOpenHelper.getInstance(appContext, currentUserName).getReadableDatabase();
        try {
            String field = COLUMN_CONVERSATION_LIST_USERNAME;
            Cursor cursor = db.rawQuery("select " + COLUMN_CONVERSATION_LIST_EXT + " from "
                    + CONVERSATION_LIST_TABLE_NAME + " where " + field + " = ?", new String[] {
                    participate
            });
            if (!cursor.moveToFirst()) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                return "";
            }
            // A conversation whose ext was never set returns null here, while a missing
            // conversation returns "".
            String ext = cursor.getString(0);
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            return ext;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * One helper, and so one open database file, serves the whole process. The file is named
     * username + DATABASE_NAME, so user "alice" gets "alice_kefumsg.db". getInstance ignores its
     * username argument once a helper exists, so the helper stays bound to the first user until
     * closeDB clears it.
     */
    private static class EMChatDBOpenHelper extends SQLiteOpenHelper {
        private static EMChatDBOpenHelper instance = null;

        private String username = null;

        private EMChatDBOpenHelper(Context context, String username) {
            super(context, username + DATABASE_NAME, null, DATABASE_VERSION);
            this.username = username;
            EMLog.e(TAG, "create kefu chatdb for:" + username);
        }

        public synchronized static EMChatDBOpenHelper getInstance(Context context, String username) {
            if (instance == null) {
                instance = new EMChatDBOpenHelper(context, username);
            }
            return instance;
        }

        /**
         * Clearing instance makes the next getInstance open the file for whatever user name it is
         * given.
         */
        public synchronized static void closeDB() {
            if (instance != null) {
                try {
                    SQLiteDatabase db = instance.getWritableDatabase();
                    db.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                instance = null;
            }
        }

        private void dropTableDB(SQLiteDatabase db) {
            db.execSQL("drop table if exists " + CHAT_TABLE_NAME);
            db.execSQL("drop table if exists " + UNREAD_TABLE_NAME);
            db.execSQL("drop table if exists " + CONVERSATION_LIST_TABLE_NAME);
        }

        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_CHAT_TABLE);
            db.execSQL(CREATE_UNREAD_COUNT_TABLE);
            db.execSQL(CREATE_CONVERSATION_LIST_TABLE);
        }

        /**
         * Any version change drops every table and recreates them. Stored messages, unread counts
         * and conversation rows are all lost.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion);

            dropTableDB(db);

            onCreate(db);
        }
    }

}
