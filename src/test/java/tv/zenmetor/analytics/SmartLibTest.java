package tv.zenmetor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import cdn.NanoCdnStatus;

import com.google.android.exoplayer2.af;
import com.google.android.exoplayer2.g_2;
import com.google.android.exoplayer2.j.a_2;
import com.google.android.exoplayer2.j.c_2;
import com.google.android.exoplayer2.j_2;

import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import tv.zenmetor.analytics.network.CdnResolverThread;

/** The CDN library's own public calls: version, nanoCDN status and resolving, mDNS discovery. */
@RunWith(RobolectricTestRunner.class)
public class SmartLibTest {

    private static af player(Context context) {
        return j_2.a(new g_2(context), new c_2(new a_2.a_3(null, 0, 0, 0, 1f)), null, null);
    }

    @Test
    public void versionNamesTheLibraryAndPlayer() {
        assertEquals("02.03.03-05-r1841", SmartLib.getInstance().getVersion());
    }

    @Test
    public void nanoCdnStatusIsReadAndTheResolverThreadFindsIt() throws Exception {
        SmartLib.getInstance().getVersion();
        RedirectorCDNManager manager = RedirectorCDNManager.getInstance();
        assertNull(manager.checkNanoCdnExists("127.0.0.1", 1000));
        NanoCdnStatus status = new NanoCdnStatus("T42");
        try {
            assertEquals("<accountid id=\"T42\"/>", manager.checkNanoCdnExists("127.0.0.1", 1000));
            CdnResolverThread resolver = new CdnResolverThread("127.0.0.1");
            resolver.start();
            // Found at the first try, the thread ends without waiting for a retry.
            resolver.join(5000);
            assertFalse(resolver.isAlive());
        } finally {
            status.stop();
        }
    }

    @Test
    public void discoveredNanoCdnIsResolvedAndProbed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SmartLib lib = SmartLib.getInstance();
        lib.init(context);
        lib.start(player(context), null, null, false, true, "discover", "*");
        assertTrue(MdnsManager.getInstance().isStarted());
        NanoCdnStatus status = new NanoCdnStatus("T42");
        try {
            // The network's part: the box is found, then resolved to 127.0.0.1.
            ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
            NsdServiceInfo found = new NsdServiceInfo();
            found.setServiceName("nanocdn-T42");
            found.setServiceType("_nanocdn._tcp");
            nsd.getDiscoveryListeners("_nanocdn._tcp").get(0).onServiceFound(found);
            found.setHost(InetAddress.getByName("127.0.0.1"));
            nsd.getResolveListeners(found).get(0).onServiceResolved(found);
            assertEquals(1, status.probes.get());
        } finally {
            status.stop();
            lib.start(player(context), null, null, false, true, null, "*");
            lib.stop();
        }
        assertFalse(MdnsManager.getInstance().isStarted());
    }
}
