package tv.zenmetor.analytics;

/**
 * (Deprecated) OTTClient notifies the playback status to the analytics platform.
 * Rather use the SmartLib class
 */
@Deprecated
public class OTTClient extends SmartLib {

    /**
     * @deprecated Rather use the {@link SmartLib.Listener} interface
     */
    @Deprecated
    public interface Listener extends SmartLib.Listener {
    }
}
