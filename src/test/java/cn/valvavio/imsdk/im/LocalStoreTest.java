/*
 * Checks the local message and template stores directly, without a connection: paging stored
 * messages by time, the insert, update and delete rules of the sync helper, and template rows
 * keyed by website id. setUp initialises FGDBHelper with the Robolectric application before each
 * test. Writes through MessageTableDbHelper are asynchronous, so tests wait for rows with
 * TestHost.await before reading them.
 */
package cn.valvavio.imsdk.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.valvavio.imsdk.im.db.FGDBHelper;
import cn.valvavio.imsdk.im.db.dao.MessageTableHelper;
import cn.valvavio.imsdk.im.db.dao.TemplateTableHelper;
import cn.valvavio.imsdk.im.db.sync.MessageTableDbHelper;
import cn.valvavio.imsdk.im.message.MessageTable;
import cn.valvavio.imsdk.im.message.TemplateTable;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalStoreTest {
    private static final String ROOM = "room1@conference.imvendor.example";
    private final MessageTableDbHelper store = MessageTableDbHelper.getInstance();

    @Before
    public void setUp() {
        FGDBHelper.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds a visitor row with sendStatus 1; time is a millisecond count stored as a string.
     */
    private static MessageTable message(String id, String roomId, long time, String content) {
        MessageTable message = new MessageTable();
        message.setId(id);
        message.setRoomId(roomId);
        message.setTime(String.valueOf(time));
        message.setContent(content);
        message.setStatus("visitor");
        message.setSendStatus(1);
        return message;
    }

    @Test
    public void localHistoryGivesAPageOfOlderMessagesOldestFirst() throws Exception {
        store.synchMsgList(Arrays.asList(message("a", ROOM, 1000, "1"), message("b", ROOM, 2000, "2"),
                message("c", ROOM, 3000, "3"), message("d", ROOM, 4000, "4"), message("x", "room2@conference.imvendor.example", 1500, "other")));
        // synchMsgList writes asynchronously; waiting for x and d, the first and last rows in the
        // list, ensures the batch has landed.
        TestHost.await("rows", () -> MessageTableHelper.query_singId("x") != null && MessageTableHelper.query_singId("d") != null);

        // Returns rows of the room older than the bound, at most the limit. With 4000 and 2 that
        // gives b (2000) and c (3000), oldest first; a falls outside the limit, and x belongs to
        // another room.
        List<MessageTable> page = FGIM.getInstance().getMsgListFromLocal(ROOM, 4000, 2);
        assertEquals(Arrays.asList("b", "c"), Arrays.asList(page.get(0).getId(), page.get(1).getId()));
        // With bound 2000 only a is older, so the page has one row. An empty room id gives an
        // empty list.
        assertEquals(1, FGIM.getInstance().getMsgListFromLocal(ROOM, 2000, 2).size());
        assertTrue(FGIM.getInstance().getMsgListFromLocal("", 2000, 2).isEmpty());
    }

    @Test
    public void syncWritesUpdatesAndDeletesRows() throws Exception {
        store.sync(message("m1", ROOM + "/agent1", 1000, "hello"));
        TestHost.await("insert", () -> MessageTableHelper.query_singId("m1") != null);
        // The "/agent1" resource is stripped on insert, leaving the bare room id.
        assertEquals(ROOM, MessageTableHelper.query_singId("m1").getRoomId());

        // Syncing the same id again updates the existing row instead of adding a second one.
        MessageTable update = message("m1", ROOM, 1000, "hello");
        update.setSendStatus(4);
        store.sync(update);
        TestHost.await("update", () -> MessageTableHelper.query_singId("m1").getSendStatus() == 4);

        // syncUpload marks the row with sendStatus 2.
        store.syncUpload("m1");
        TestHost.await("upload mark", () -> MessageTableHelper.query_singId("m1").getSendStatus() == 2);

        // A row with this content is not stored: m2 never appears, and the room ends with only m1
        // and m3.
        store.sync(message("m2", ROOM, 2000, "valvavioCustomTopic--x"));
        store.sync(message("m3", ROOM, 3000, "later"));
        TestHost.await("m3", () -> MessageTableHelper.query_singId("m3") != null);
        assertNull(MessageTableHelper.query_singId("m2"));
        // getLatestMsgList lists the newest row first, and getLastOne with 0 returns the newest
        // row.
        assertEquals("m3", store.getLatestMsgList(ROOM).get(0).getId());
        assertEquals("m3", store.getLastOne(ROOM, 0).getId());
        assertEquals(2, store.getMsgListAll(ROOM).size());

        store.deleteMessage("m3");
        // Once m3 is deleted, m1 is the newest row left.
        assertEquals("m1", store.getLastOne(ROOM, 0).getId());
        store.deleteAll();
        assertTrue(store.getMsgListAll(ROOM).isEmpty());
    }

    @Test
    public void templatesAreKeptPerWebsite() {
        // A second template with the same key 1L and website "34" replaces the first. Lookup is by
        // website id, and an unknown id yields null.
        TemplateTable template = new TemplateTable(1L, "34", "{\"result\":[]}");
        TemplateTableHelper.synchronizeTemplate(template);
        TemplateTableHelper.synchronizeTemplate(new TemplateTable(1L, "34", "{\"result\":[{}]}"));
        assertEquals("{\"result\":[{}]}", TemplateTableHelper.getInstance().queryTemplateById("34").getTemplate());
        assertNull(TemplateTableHelper.getInstance().queryTemplateById("35"));
    }
}
