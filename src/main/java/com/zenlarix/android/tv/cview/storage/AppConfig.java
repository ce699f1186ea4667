/*
 * Answers string settings by section and key from stacked sources: in-memory overrides first, then
 * local.ini in the writable directory, then the environment.ini and platform.ini assets, then
 * DeviceInfo. initialize must succeed before use; until then getConfig returns "" and setConfig
 * does nothing. setConfig writes the value to local.ini, saves the file, and then calls the
 * listeners registered for that section and key. The public read and write methods are
 * synchronized on the instance.
 */
package com.zenlarix.android.tv.cview.storage;

import android.content.ContentResolver;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ini4j.Ini;
import org.ini4j.InvalidFileFormatException;

public class AppConfig {

    private static final String TAG = AppConfig.class.toString();

    private static AppConfig instance = null;
    /**
     * Set to true only after the platform, environment and local files have all loaded.
     */
    private boolean initialized;
    private File configDir;

    private Ini platformConfig;
    private Ini environmentConfig;
    private Ini localConfig;
    private DeviceInfo deviceInfo;

    /**
     * Maps section to key to listeners; an entry is created by the first addListener for that
     * pair.
     */
    private Map< String, Map< String, List< ConfigListener > > > listeners = new HashMap< String, Map< String, List< ConfigListener > > >();
    /**
     * Maps section to key to value. It is kept only in memory, is never written to local.ini, and
     * is emptied by clearLocalConfig.
     */
    private Map< String, Map< String, String > > overrides = new HashMap< String, Map< String, String > >();

    protected AppConfig() {
        initialized = false;
    }

    public static AppConfig getInstance() {
        if ( instance == null ) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * With createIfNotExist false it returns null instead of adding empty entries, so lookups from
     * notifyListeners never grow the map.
     */
    private List< ConfigListener > getListeners( String section, String key, boolean createIfNotExist ) {
        Map< String, List< ConfigListener > > keys;
        List< ConfigListener > namedListeners;

        if ( listeners.containsKey( section ) ) {
            keys = listeners.get( section );
        }
        else {
            if ( createIfNotExist ) {
                keys = new HashMap< String, List< ConfigListener > >();
                listeners.put( section, keys );
            }
            else {
                return null;
            }
        }

        if ( keys.containsKey( key ) ) {
            namedListeners = keys.get( key );
        }
        else {
            if ( createIfNotExist ) {
                namedListeners = new ArrayList< ConfigListener >();
                keys.put( key, namedListeners );
            }
            else {
                return null;
            }
        }

        return namedListeners;
    }

    /**
     * Flushes and syncs the file descriptor before closing so the written settings reach storage;
     * an IOException is only logged, leaving the file possibly partial, and the file is closed.
     */
    private void saveLocalConfig( Ini config, String filename ) {
        Date localConfigSaveStart = new Date();
        Log.d( TAG, "AppConfig: Saving local config file" );
        try {
            File localConfigFile = new File ( configDir, filename );

            try ( FileOutputStream fos = new FileOutputStream ( localConfigFile ) ) {
                config.store( fos );
                fos.flush();
                fos.getFD().sync();
            }

            Date localConfigSaveEnd = new Date();
            Log.d( TAG, "AppConfig: Local config file saved - it took: " + ( localConfigSaveEnd.getTime() - localConfigSaveStart.getTime() ) + "ms" );
        } catch ( IOException e ) {
            Log.e( TAG, "AppConfig: Couldn't save local config file" );
            e.printStackTrace();
        }
    }

    /**
     * Runs on the caller's thread while setConfig holds the lock, in registration order; a
     * listener added twice is called twice.
     */
    private void notifyListeners( String section, String key, String val ) {
        List< ConfigListener > listeners = getListeners( section, key, false );
        if ( listeners != null ) {
            for ( ConfigListener l : listeners ) {
                l.onConfigChanged( section, key, val );
            }
        }
    }

    public synchronized String getConfig( AppSetting setting ) {
        return getConfig( setting.getSection(), setting.getKey() );
    }

    /**
     * Returns the first non-null value in the layer order. For example, if an override sets
     * NXFF/Profile to "a" and local.ini holds "b", the result is "a". When no layer has the key
     * the result is null, which differs from the "" returned when not initialized.
     */
    public synchronized String getConfig( String section, String key ) {
        if ( !initialized ) {
            Log.e( TAG, "getConfig called, AppConfig NOT INITIALIZED!" );
            return "";
        }

        String val = null;
        Map< String, String > mapping = overrides.get( section );
        if ( mapping != null ) {
            val = mapping.get( key );
        }

        if ( val == null ) {
            val = localConfig.get( section, key );
        }

        if ( val == null ) {
            val = environmentConfig.get( section, key );
        }

        if ( val == null ) {
            val = platformConfig.get( section, key );
        }

        if ( val == null ) {
            // DeviceInfo answers only the Device section, so other sections end here with null.
            val = deviceInfo.getValue( section, key );
        }

        return val;
    }

    /**
     * Opens both assets and local.ini, creating an empty local.ini when none exists. A local.ini
     * that ini4j rejects is deleted and recreated empty, which loses its stored settings. Any
     * IOException is logged and leaves initialized false.
     */
    public void initialize( AssetManager am, File dir, ContentResolver resolver ) {
        configDir = dir;

        deviceInfo = DeviceInfo.getInstance( resolver );

        InputStream isPlatformConfig = null;
        InputStream isEnvironmentConfig = null;
        File localConfigFile = null;

        try {
            isPlatformConfig = am.open( "config/platform.ini" );
            isEnvironmentConfig = am.open( "config/environment.ini" );
            localConfigFile = new File( dir, "local.ini" );

            platformConfig = new Ini( isPlatformConfig );
            environmentConfig = new Ini( isEnvironmentConfig );
            if ( !localConfigFile.exists() ) {
                // Ini(File) reads the file, so the file is created first on a first run.
                localConfigFile.createNewFile();
            }

            try {
                localConfig = new Ini( localConfigFile );
            } catch ( InvalidFileFormatException e ) {
                Log.e( TAG, "AppConfig: localConfig corrupted, creating new one" );
                localConfigFile.delete();
                localConfigFile.createNewFile();
                localConfig = new Ini( localConfigFile );
            }

            initialized = true;
        } catch ( IOException e ) {
            Log.e( TAG, "AppConfig: Couldn't open config files" );
            e.printStackTrace();
        } finally {
            if ( isPlatformConfig != null && isEnvironmentConfig != null && localConfigFile != null ) {
                try {
                    isPlatformConfig.close();
                    isEnvironmentConfig.close();
                } catch ( IOException e ) {
                    Log.e( TAG, "AppConfig: Couldn't close config files" );
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does not check for duplicates, so registering the same listener twice gives two callbacks
     * per change.
     */
    public synchronized void addListener( String section, String key, ConfigListener l ) {
        List< ConfigListener > namedListeners = getListeners( section, key, true );

        namedListeners.add( l );
    }

    public synchronized void setConfig( String section, String key, String val ) {
        if ( !initialized ) {
            Log.e( TAG, "setConfig called, AppConfig NOT INITIALIZED!" );
            return;
        }

        if ( localConfig.containsKey ( key ) ) {
            localConfig.remove( key );
        }

        // The whole file is saved synchronously before listeners are told. Listeners are notified
        // even when the save fails, because saveLocalConfig only logs. An existing override for
        // this key still wins in getConfig.
        localConfig.put( section, key, val );
        saveLocalConfig( localConfig, "local.ini" );
        notifyListeners( section, key, val );
    }

    public synchronized void clearLocalConfig() {
        Log.d( TAG, "clearRWConfiguration" );
        if ( !initialized ) {
            Log.e( TAG, "clearRWConfiguration called, AppConfig NOT INITIALIZED!" );
            return;
        }

        // saveLocalConfig writes to configDir/local.ini directly, so the unbound empty Ini still
        // replaces the file on disk. Listeners are not notified of the cleared values.
        localConfig = new Ini();
        saveLocalConfig( localConfig, "local.ini" );
        overrides.clear();
    }

    /**
     * Works even before initialize. It is not saved and notifies no listeners.
     */
    public synchronized void setOverride( String section, String key, String val ) {
        Map< String, String > mapping = overrides.get( section );
        if ( mapping == null ) {
            mapping = new HashMap< String, String >();
        }
        mapping.put( key, val );
        // Putting the map back covers the case where a new map was just created for this section.
        overrides.put( section, mapping );
    }
}
