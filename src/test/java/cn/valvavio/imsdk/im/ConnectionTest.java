package cn.valvavio.imsdk.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.valvavio.imsdk.im.base.UserCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @After
    public void tearDown() {
        TestHost.reset();
    }

    @Test
    public void initLogsInConnectsAndLoadsTheTopics() throws Exception {
        TestHost.Recorder recorder = new TestHost.Recorder();
        TestHost.init(TestHost.SITE);
        TestHost.await("connection", () -> FGIM.getInstance().isConnection());
        TestHost.await("topics", () -> !recorder.topics.isEmpty());
        assertTrue(UserCache.getImJid().endsWith("@imvendor.example"));
        assertEquals("售前咨询", recorder.topics.get(0).get(0).getTopicName());
        assertEquals("12", FGIM.getInstance().getConfig().getJSONObject("company").getString("id"));
        assertEquals("127.0.0.1", FGIM.getInstance().getIpInfo().getString("ip"));
    }
}
