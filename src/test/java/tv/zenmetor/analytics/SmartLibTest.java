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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNsdManager;

import tv.zenmetor.analytics.model.RangeMerger;
import tv.zenmetor.analytics.model.WatchingRange;
import tv.zenmetor.analytics.network.CdnResolverThread;

/** The CDN library's own public calls: version, nanoCDN status and resolving, mDNS discovery. */
@RunWith(RobolectricTestRunner.class)
public class SmartLibTest {

    private static af player(Context context) {
        return j_2.a(new g_2(context), new c_2(new a_2.a_3(null, 0, 0, 0, 1f)), null, null);
    }

    @Test
    public void versionNamesTheLibraryAndPlayer() {
        // The version string is checked exactly as it stands.
        assertEquals("02.03.03-05-r1841", SmartLib.getInstance().getVersion());
    }

    @Test
    public void nanoCdnStatusIsReadAndTheResolverThreadFindsIt() throws Exception {
        SmartLib.getInstance().getVersion();
        RedirectorCDNManager manager = RedirectorCDNManager.getInstance();
        assertNull(manager.checkNanoCdnExists("127.0.0.1", 1000));
        NanoCdnStatus status = new NanoCdnStatus("T42");
        try {
            // With the status server up, the same call returns its account element built from
            // "T42".
            assertEquals("<accountid id=\"T42\"/>", manager.checkNanoCdnExists("127.0.0.1", 1000));
            CdnResolverThread resolver = new CdnResolverThread("127.0.0.1");
            resolver.start();
            // Found at the first try, the thread ends without waiting for a retry.
            resolver.join(5000);
            // join waits at most 5 s; a thread still alive then would mean it went on to retry.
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
        // Passing "discover" in this place makes MdnsManager start, as the next assertion checks.
        lib.start(player(context), null, null, false, true, "discover", "*");
        assertTrue(MdnsManager.getInstance().isStarted());
        NanoCdnStatus status = new NanoCdnStatus("T42");
        NsdServiceInfo late;
        NsdManager.ResolveListener pending;
        try {
            // The network's part: two boxes are found, then resolved to 127.0.0.1.
            ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
            // The listener that SmartLib registered for the _nanocdn._tcp type is taken and called
            // directly in place of the network.
            NsdManager.DiscoveryListener discovery = nsd.getDiscoveryListeners("_nanocdn._tcp").get(0);
            NsdServiceInfo found = service("nanocdn-T42");
            NsdServiceInfo other = service("nanocdn-T43");
            discovery.onServiceFound(found);
            discovery.onServiceFound(other);
            nsd.getResolveListeners(found).get(0).onServiceResolved(found);
            nsd.getResolveListeners(other).get(0).onServiceResolved(other);
            assertEquals(2, status.probes.get());
            // A third is still being resolved when discovery stops.
            late = service("nanocdn-T44");
            discovery.onServiceFound(late);
            // The resolve listener of the third service is kept and called only after everything
            // has been stopped.
            pending = nsd.getResolveListeners(late).get(0);
        } finally {
            status.stop();
            // Starts again with null in the discovery place before stop, then stops, in the
            // finally block so it runs even if an assertion failed.
            lib.start(player(context), null, null, false, true, null, "*");
            lib.stop();
        }
        // Calling the pending listener below with no status server and no discovery running must
        // complete without throwing.
        assertFalse(MdnsManager.getInstance().isStarted());
        // Its host then answers no probe: nothing is left to tell.
        pending.onServiceResolved(late);
    }

    /**
     * The service type matches the one the discovery listener was taken for, and the host is where
     * NanoCdnStatus listens.
     */
    private static NsdServiceInfo service(String name) throws Exception {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType("_nanocdn._tcp");
        info.setHost(InetAddress.getByName("127.0.0.1"));
        return info;
    }

    @Test
    public void rangesThatShareAnEndKeepTheirWatchedTime() {
        // As the watching ratio merges them: [0 s, 20 s] and [10 s, 20 s] are 20 s watched.
        List<WatchingRange> merged = RangeMerger.getInstance().mergeRanges(new ArrayList<>(Arrays.asList(
                new WatchingRange(0, 20000), new WatchingRange(10000, 20000))));
        // The overlapping ranges merge into one from 0 to 20000 ms, so the shared 10 s is not
        // counted twice.
        assertEquals(1, merged.size());
        assertEquals(0, merged.get(0).getStart());
        assertEquals(20000, merged.get(0).getEnd());
    }
}
