// Part of the ExoPlayer 2.8 stand-in (no registry serves ExoPlayer): reads a stream's manifest
// (DASH MPD, SmoothStreaming, HLS playlists) from its URI and lists its tracks, duration, live-ness
// and content protection. Other URIs are only opened, giving one track of unknown format.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import com.google.android.exoplayer2.h.u;
import com.google.android.exoplayer2.k.g;
import com.google.android.exoplayer2.k.r;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ManifestReader {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern ISO_DURATION = Pattern.compile("P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

    final List<u> groups = new ArrayList<>();
    long durationMs = af.TIME_UNSET;
    long windowStartMs;
    boolean dynamic;
    byte[] drmInitData;
    boolean isProtected;
    Object manifest;
    long bytesLoaded;

    static ManifestReader read(Uri uri, int type, g.a_2 dataSourceFactory) throws IOException {
        ManifestReader result = new ManifestReader();
        String body = result.load(uri, dataSourceFactory, type == 3 ? 4096 : Integer.MAX_VALUE);
        try {
            if (type == 2) {
                result.readHls(uri, body, dataSourceFactory);
            } else if (type == 0 || type == 1) {
                result.readXml(body);
            } else {
                result.add(2, new ArrayList<>(java.util.Collections.singletonList(new n())));
            }
        } catch (XmlPullParserException | RuntimeException e) {
            // Malformed input surfaces here as a plain IOException, whereas ExoPlayer's own
            // parsers throw ParserException, a subclass of IOException.
            throw new IOException("Malformed manifest: " + uri, e);
        }
        return result;
    }

    private String load(Uri uri, g.a_2 dataSourceFactory, int limit) throws IOException {
        URLConnection connection = dataSourceFactory.open(uri);
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            if (code < 200 || code > 299) {
                throw new r.e(code, connection.getHeaderFields());
            }
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; out.size() < limit && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            bytesLoaded += out.size();
            return out.toString("UTF-8");
        }
    }

    private void add(int trackType, List<n> formats) {
        if (!formats.isEmpty()) {
            groups.add(new u(trackType, formats));
        }
    }

    private static int trackType(String contentType) {
        if (contentType == null) {
            return 0;
        }
        contentType = contentType.toLowerCase(Locale.US);
        if (contentType.startsWith("video")) {
            return 2;
        } else if (contentType.startsWith("audio")) {
            return 1;
        } else if (contentType.startsWith("text") || contentType.startsWith("application")) {
            return 3;
        }
        return 0;
    }

    /**
     * Only AVC, HEVC, mp4a, AC-3 and E-AC-3 codec strings are mapped, and any other codec keeps
     * the declared MIME type, while ExoPlayer's MimeTypes.getMediaMimeType also knows others such
     * as VP9 and Opus. AC-3 and E-AC-3 come out as audio/ac-3 and audio/ec-3, where ExoPlayer
     * names them audio/ac3 and audio/eac3.
     */
    private static String sampleMimeType(String codecs, String mimeType) {
        if (codecs != null) {
            String codec = codecs.toLowerCase(Locale.US);
            if (codec.startsWith("avc")) {
                return "video/avc";
            } else if (codec.startsWith("hvc") || codec.startsWith("hev")) {
                return "video/hevc";
            } else if (codec.startsWith("mp4a")) {
                return "audio/mp4a-latm";
            } else if (codec.startsWith("ac-3") || codec.startsWith("ec-3")) {
                return "audio/" + codec.substring(0, 4);
            }
        }
        return mimeType;
    }

    private static int parseInt(String value) {
        return value == null || value.isEmpty() ? -1 : (int) Double.parseDouble(value);
    }

    /**
     * Only days, hours, minutes and seconds match, so a duration with years or months, such as
     * P1Y, gives TIME_UNSET. ExoPlayer's Util.parseXsDuration also counts years and months.
     */
    private static long parseIsoDuration(String value) {
        Matcher m = value == null ? null : ISO_DURATION.matcher(value);
        if (m == null || !m.matches()) {
            return af.TIME_UNSET;
        }
        double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
                + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
                + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
                + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
        return (long) (seconds * 1000);
    }

    /**
     * Only the first 19 characters are read and taken as UTC, so fractional seconds and any
     * time-zone offset are dropped. ExoPlayer's Util.parseXsDateTime applies both.
     */
    private static long parseDateTime(String value) {
        if (value == null || value.length() < 19) {
            return 0;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value.substring(0, 19)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** DASH MPD and SmoothStreaming manifests. */
    private void readXml(String body) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(body));
        List<n> formats = new ArrayList<>();
        int setType = 0;
        String setLanguage = null;
        String setMimeType = null;
        String element = null;
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.TEXT && element != null && parser.getText().trim().length() > 0
                    && (element.endsWith("pssh") || element.equals("ProtectionHeader"))) {
                drmInitData = Base64.decode(parser.getText().trim(), Base64.DEFAULT);
            }
            if (event == XmlPullParser.END_TAG && ("AdaptationSet".equals(parser.getName()) || "StreamIndex".equals(parser.getName()))) {
                add(setType, formats);
                formats = new ArrayList<>();
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            element = parser.getName();
            switch (element) {
                case "MPD":
                    dynamic = "dynamic".equals(parser.getAttributeValue(null, "type"));
                    durationMs = parseIsoDuration(parser.getAttributeValue(null, "mediaPresentationDuration"));
                    windowStartMs = parseDateTime(parser.getAttributeValue(null, "availabilityStartTime"));
                    manifest = new com.google.android.exoplayer2.h.c.a.b_2(dynamic);
                    break;
                case "SmoothStreamingMedia":
                    dynamic = "TRUE".equalsIgnoreCase(parser.getAttributeValue(null, "IsLive"));
                    String timeScale = parser.getAttributeValue(null, "TimeScale");
                    long duration = parseInt(parser.getAttributeValue(null, "Duration"));
                    durationMs = duration <= 0 ? af.TIME_UNSET
                            : duration * 1000 / (timeScale == null ? 10000000 : Long.parseLong(timeScale));
                    break;
                case "AdaptationSet":
                case "StreamIndex":
                    setMimeType = parser.getAttributeValue(null, "mimeType");
                    String contentType = parser.getAttributeValue(null, "contentType");
                    setType = trackType(contentType != null ? contentType
                            : setMimeType != null ? setMimeType : parser.getAttributeValue(null, "Type"));
                    setLanguage = parser.getAttributeValue(null, "lang");
                    if (setLanguage == null) {
                        setLanguage = parser.getAttributeValue(null, "Language");
                    }
                    break;
                case "ContentProtection":
                case "ProtectionHeader":
                    isProtected = true;
                    break;
                case "Accessibility":
                    String scheme = parser.getAttributeValue(null, "schemeIdUri");
                    if (scheme != null && scheme.contains("cea-608")) {
                        String value = parser.getAttributeValue(null, "value");
                        n cc = new n();
                        cc.f = "application/cea-608";
                        cc.z = 1;
                        cc.y = value != null && value.contains("=") ? value.substring(value.indexOf('=') + 1) : null;
                        add(3, new ArrayList<>(java.util.Collections.singletonList(cc)));
                    }
                    break;
                case "Representation":
                case "QualityLevel":
                    n format = new n();
                    format.a = parser.getAttributeValue(null, "id");
                    format.b = parseInt(firstNonNull(parser.getAttributeValue(null, "bandwidth"), parser.getAttributeValue(null, "Bitrate")));
                    format.c = firstNonNull(parser.getAttributeValue(null, "codecs"), parser.getAttributeValue(null, "FourCC"));
                    String mimeType = firstNonNull(parser.getAttributeValue(null, "mimeType"), setMimeType);
                    format.f = sampleMimeType(format.c, mimeType);
                    format.k = parseInt(firstNonNull(parser.getAttributeValue(null, "width"), parser.getAttributeValue(null, "MaxWidth")));
                    format.l = parseInt(firstNonNull(parser.getAttributeValue(null, "height"), parser.getAttributeValue(null, "MaxHeight")));
                    format.t = parseInt(firstNonNull(parser.getAttributeValue(null, "audioSamplingRate"), parser.getAttributeValue(null, "SamplingRate")));
                    format.y = setLanguage;
                    if (setType == 0) {
                        setType = trackType(mimeType);
                    }
                    formats.add(format);
                    break;
                default:
                    break;
            }
        }
    }

    private static String firstNonNull(String a, String b) {
        return a != null ? a : b;
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> result = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            result.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return result;
    }

    /** HLS: a master playlist lists the tracks, its first variant gives duration and live-ness. */
    private void readHls(Uri uri, String body, g.a_2 dataSourceFactory) throws IOException {
        String[] lines = body.split("\r?\n");
        if (!body.contains("#EXT-X-STREAM-INF")) {
            add(2, new ArrayList<>(java.util.Collections.singletonList(new n())));
            readMediaPlaylist(lines);
            return;
        }
        List<n> variants = new ArrayList<>();
        String firstVariant = null;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                Map<String, String> attributes = attributes(line);
                n format = new n();
                format.a = String.valueOf(variants.size());
                format.b = parseInt(attributes.get("BANDWIDTH"));
                format.c = attributes.get("CODECS");
                format.f = sampleMimeType(format.c, null);
                String resolution = attributes.get("RESOLUTION");
                if (resolution != null && resolution.contains("x")) {
                    format.k = parseInt(resolution.substring(0, resolution.indexOf('x')));
                    format.l = parseInt(resolution.substring(resolution.indexOf('x') + 1));
                }
                if (attributes.containsKey("FRAME-RATE")) {
                    format.m = Float.parseFloat(attributes.get("FRAME-RATE"));
                }
                variants.add(format);
                if (firstVariant == null && i + 1 < lines.length) {
                    firstVariant = lines[i + 1].trim();
                }
            } else if (line.startsWith("#EXT-X-MEDIA")) {
                Map<String, String> attributes = attributes(line);
                String mediaType = attributes.get("TYPE");
                n format = new n();
                format.a = attributes.get("NAME");
                format.y = attributes.get("LANGUAGE");
                if ("AUDIO".equals(mediaType)) {
                    format.c = attributes.get("CODECS");
                    add(1, new ArrayList<>(java.util.Collections.singletonList(format)));
                } else if ("SUBTITLES".equals(mediaType)) {
                    format.f = "text/vtt";
                    add(3, new ArrayList<>(java.util.Collections.singletonList(format)));
                } else if ("CLOSED-CAPTIONS".equals(mediaType)) {
                    format.f = "application/cea-608";
                    String channel = attributes.get("INSTREAM-ID");
                    format.z = channel != null && channel.startsWith("CC") ? parseInt(channel.substring(2)) : -1;
                    add(3, new ArrayList<>(java.util.Collections.singletonList(format)));
                }
            }
        }
        groups.add(0, new u(2, variants));
        if (firstVariant != null) {
            Uri variantUri = Uri.parse(firstVariant).isAbsolute() ? Uri.parse(firstVariant)
                    : Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/') + 1) + firstVariant);
            readMediaPlaylist(load(variantUri, dataSourceFactory, Integer.MAX_VALUE).split("\r?\n"));
        }
    }

    private void readMediaPlaylist(String[] lines) {
        double seconds = 0;
        boolean ended = false;
        boolean hasProgramDateTime = false;
        for (String line : lines) {
            line = line.trim();
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                ended = true;
            } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") && !hasProgramDateTime) {
                hasProgramDateTime = true;
                windowStartMs = parseDateTime(line.substring(25));
            } else if (line.startsWith("#EXT-X-KEY") && !line.contains("METHOD=NONE") && line.contains("KEYFORMAT")) {
                isProtected = true;
                String keyUri = attributes(line).get("URI");
                if (keyUri != null && keyUri.startsWith("data:") && keyUri.contains("base64,")) {
                    drmInitData = Base64.decode(keyUri.substring(keyUri.indexOf("base64,") + 7), Base64.DEFAULT);
                }
            }
        }
        dynamic = !ended;
        durationMs = (long) (seconds * 1000);
        manifest = new com.google.android.exoplayer2.h.d.g(hasProgramDateTime);
    }
}
