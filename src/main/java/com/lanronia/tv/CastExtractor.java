/*
 * Resolves a pasted address into a directly playable CastSource for casting. The public resolve
 * method checks the scheme and that the host resolves only to public addresses. It then takes one
 * of three paths: video-account share links go to a JSON parse API; addresses with a media
 * extension go straight to mediaSource; anything else is fetched as HTML. An HTML page is tried in
 * a fixed order: player_* config objects, then a "var now" assignment, then video/source tags and
 * og:video metadata. The player-config and now-var paths also attach an episode catalog built from
 * the page's episode links. Every media host passes checkPublicHost before a CastSource is
 * returned.
 */
package com.lanronia.tv;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Turns a pasted page URL into a direct playable CastSource. */
public final class CastExtractor {
    /**
     * Parse API endpoint for share pages; resolveSphShare appends the canonical share URL as an
     * encoded url query parameter, choosing '&' or '?' depending on whether this constant already
     * has a query.
     */
    private static final String SPH_API_DEFAULT = "https://api.aiys.net/api/wxsph";

    /**
     * Byte cap of 2 MiB passed to Http.getLimited for HTML pages and for parse API responses.
     */
    private static final long MAX_PAGE = 2L * 1024L * 1024L;
    /**
     * Byte cap of 2 MiB passed to Http.getLimited when an HLS manifest is fetched to validate it
     * and detect live streams.
     */
    private static final long MAX_MANIFEST = 2L * 1024L * 1024L;
    /**
     * Sent as the Referer header on share-link media and also passed as the page URL of the
     * resulting CastSource.
     */
    private static final String SPH_REFERER = "https://channels.weixin.qq.com";

    /**
     * The match always ends on the opening brace, so m.end() - 1 is the index balancedObject needs
     * as its start.
     */
    private static final java.util.regex.Pattern PLAYER_ASSIGN =
            java.util.regex.Pattern.compile("player_[A-Za-z0-9]+\\s*=\\s*\\{");
    /**
     * Lazy and DOTALL, so a title spanning lines is captured and only the first title element is
     * used.
     */
    private static final java.util.regex.Pattern TITLE =
            java.util.regex.Pattern.compile("<title[^>]*>(.*?)</title>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Captures the first src or data-src value inside a video or source tag, in either quote
     * style.
     */
    private static final java.util.regex.Pattern VIDEO_SRC =
            java.util.regex.Pattern.compile("<(?:video|source)[^>]+(?:data-)?src\\s*=\\s*[\"']([^\"']+)[\"']", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * og:video or og:video:url where the property attribute comes before content; OG_VIDEO_2
     * covers the reverse attribute order.
     */
    private static final java.util.regex.Pattern OG_VIDEO_1 =
            java.util.regex.Pattern.compile("<meta[^>]+property\\s*=\\s*[\"']og:video(?::url)?[\"'][^>]+content\\s*=\\s*[\"']([^\"']+)[\"']", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern OG_VIDEO_2 =
            java.util.regex.Pattern.compile("<meta[^>]+content\\s*=\\s*[\"']([^\"']+)[\"'][^>]+property\\s*=\\s*[\"']og:video(?::url)?[\"']", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Captures the quoted value of a "var now = ..." assignment; \b keeps it from matching inside
     * longer identifiers.
     */
    private static final java.util.regex.Pattern NOW_VAR =
            java.util.regex.Pattern.compile("\\bvar\\s+now\\s*=\\s*[\"']([^\"']+)[\"']", java.util.regex.Pattern.CASE_INSENSITIVE);
    /** Group 1 holds the URI line of a master playlist's first variant. */
    private static final java.util.regex.Pattern VARIANT =
            java.util.regex.Pattern.compile("#EXT-X-STREAM-INF.*\\R\\s*([^#\\s]\\S*)");
    /**
     * Group 1 holds the anchor's attribute text and group 2 its inner HTML; DOTALL lets the inner
     * HTML span lines.
     */
    private static final java.util.regex.Pattern ANCHOR =
            java.util.regex.Pattern.compile("<a\\b([^>]*)>(.*?)</a>", java.util.regex.Pattern.DOTALL | java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern HREF_ATTR =
            java.util.regex.Pattern.compile("\\bhref\\s*=\\s*[\"']([^\"']*)[\"']", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern TITLE_ATTR =
            java.util.regex.Pattern.compile("\\btitle\\s*=\\s*[\"']([^\"']*)[\"']", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * The greedy first group takes everything before the last two numeric parts, e.g.
     * "/v/12-3-4.html" gives context "/v/12", flag "3", number "4".
     */
    private static final java.util.regex.Pattern EPISODE_PATH =
            java.util.regex.Pattern.compile("^(.+)-(\\d+)-(\\d+)\\.html$", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * /play/{vod}/{flag}/{seq}.html; episodeKey turns the first segment into the context so only
     * one title's links group together.
     */
    private static final java.util.regex.Pattern PLAY_PATH =
            java.util.regex.Pattern.compile("^/play/(\\d+)/(\\d+)/(\\d+)\\.html$", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(), so it accepts whole labels of one to four digits only; "12" passes,
     * "12a" and "12345" do not.
     */
    private static final java.util.regex.Pattern DIGITS =
            java.util.regex.Pattern.compile("\\d{1,4}");
    private static final java.util.regex.Pattern TAGS =
            java.util.regex.Pattern.compile("<[^>]+>");
    private static final java.util.regex.Pattern SPACES =
            java.util.regex.Pattern.compile("\\s+");

    /**
     * Static helpers only; there are no instances.
     */
    private CastExtractor() {}

    /** Resolves {@code input} (page URL, direct m3u8/mp4, or MacCMS player page) to a castable source. */
    public static CastSource resolve(String input) throws CastException {
        // An empty input stays empty, parses as a URI with no scheme and is rejected by the scheme
        // check below.
        String url = normalize(input);
        java.net.URI uri;
        try {
            uri = new java.net.URI(url);
        } catch (Exception parseFailure) {
            throw new CastException("invalid_url", "网址格式不正确");
        }
        String scheme = uri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                || uri.getHost() == null) {
            throw new CastException("invalid_url", "只支持 http/https 网址");
        }
        // Runs before any network fetch so private or unresolvable hosts are rejected up front.
        checkPublicHost(uri);

        // Weixin video-account share pages never yield a media URL directly,
        // so they are resolved through the parse API instead.
        if (isSphShare(uri)) return resolveSphShare(url, uri);

        String path = uri.getPath();
        // kindForPath expects a lowercased path, so ".M3U8" and ".m3u8" both count as HLS.
        String kind = kindForPath(path == null ? "" : path.toLowerCase(Locale.US));
        if (kind != null) {
            // A recognized extension skips the page fetch entirely; there is no page to take a
            // Referer from, so pageUrl and extra headers are null.
            return mediaSource(url, kind, null, null, titleFromUri(url));
        }

        Http.Resp resp;
        try {
            resp = Http.getLimited(url,
                    NetUtil.UA,
                    null, "text/html,application/xhtml+xml,*/*;q=0.8", MAX_PAGE);
        } catch (Exception e) {
            throw new CastException("page_unreachable", "打开网页失败: " + brief(e), e);
        }
        if (resp.code >= 400) {
            throw new CastException("page_unreachable", "网页返回 HTTP " + resp.code);
        }

        // Decoded with the charset named in Content-Type, or UTF-8 when none is named.
        String body = decodeBody(resp);
        // An extensionless address that returns a manifest is treated as HLS directly. No Referer
        // is added because the address is itself the media.
        if (body.startsWith("#EXTM3U")) {
            return hlsSource(url, body, null, null, titleFromUri(url));
        }
        String contentType = resp.contentType == null ? "" : resp.contentType.toLowerCase(Locale.US);
        String lowerBody = body.toLowerCase(Locale.US);
        // A response counts as a page if its type says html or its body contains an html tag or
        // any "player_" marker; anything else is neither media nor page.
        boolean looksLikeHtml = contentType.contains("html") || lowerBody.contains("<html") || lowerBody.contains("player_");
        if (!looksLikeHtml) {
            throw new CastException("media_not_direct", "该地址不是网页，也不是可识别的媒体地址");
        }

        // Order matters: player config is most specific, then the now variable, then generic tags;
        // each returns null to pass to the next, but may throw instead.
        CastSource source = fromPlayerConfig(url, body);
        if (source != null) return source;
        source = fromNowVar(url, body);
        if (source != null) return source;
        source = fromVideoTags(url, body);
        if (source != null) return source;
        throw new CastException("no_player_found", "没有找到主播放器；请粘贴 m3u8/mp4 直链或 MacCMS 影视页");
    }

    private static void checkPublicHost(java.net.URI uri) throws CastException {
        String host = uri.getHost();
        if (host == null || host.isEmpty()) throw new CastException("invalid_url", "网址格式不正确");
        // Rejected by name before the DNS lookup runs.
        if ("localhost".equalsIgnoreCase(host)) {
            throw new CastException("private_target", "不支持内网地址");
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address.isAnyLocalAddress()
                        || address.isLoopbackAddress()
                        || address.isLinkLocalAddress()
                        || address.isSiteLocalAddress()
                        || address.isMulticastAddress()) {
                    throw new CastException("private_target", "不支持内网地址");
                }
            }
        } catch (UnknownHostException unresolved) {
            // A host that cannot be resolved cannot be confirmed as public.
            throw new CastException("page_unreachable", "无法解析网址的主机名", unresolved);
        }
    }

    private static String normalize(String input) {
        String url = input == null ? "" : input.trim();
        if (url.isEmpty()) return url;
        if (!url.contains("://")) return "https://" + url;
        return url;
    }

    /**
     * Maps a lowercased path's extension to "hls", "flv" or "mp4", or returns null when the
     * extension gives no answer. Every non-HLS, non-FLV container is reported as "mp4".
     */
    private static String kindForPath(String path) {
        if (path.endsWith(".m3u8") || path.endsWith(".m3u")) return "hls";
        if (path.endsWith(".flv")) return "flv";
        if (path.endsWith(".mp4") || path.endsWith(".m4v") || path.endsWith(".webm")
                || path.endsWith(".mkv") || path.endsWith(".mov")) return "mp4";
        return null;
    }

    private static final java.util.regex.Pattern SPH_PATH =
            java.util.regex.Pattern.compile("^/sph/([A-Za-z0-9_-]+)/?$", java.util.regex.Pattern.CASE_INSENSITIVE);
    private static final java.util.regex.Pattern SPH_PREVIEW =
            java.util.regex.Pattern.compile("^/finder-preview/pages/sph/?$", java.util.regex.Pattern.CASE_INSENSITIVE);

    /** Matches weixin.qq.com/sph/{id} and channels.weixin.qq.com/.../sph?... share URLs. */
    private static boolean isSphShare(java.net.URI uri) {
        // Only two share forms qualify: /sph/{id} on the short host, or the preview path on the
        // channels host with a non-empty id or eid query value.
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        String path = uri.getPath() == null ? "" : uri.getPath();
        if ("weixin.qq.com".equals(host)) {
            return SPH_PATH.matcher(path).matches();
        }
        if ("channels.weixin.qq.com".equals(host) && SPH_PREVIEW.matcher(path).matches()) {
            String id = queryParam(uri, "id");
            if (id == null || id.isEmpty()) id = queryParam(uri, "eid");
            return id != null && !id.isEmpty();
        }
        return false;
    }

    /**
     * Rewrites either share form into the /sph/{id} form sent to the parse API. The channels form
     * takes id, falling back to eid; isSphShare has already required one of them.
     */
    private static String canonicalSphUrl(java.net.URI uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        if ("channels.weixin.qq.com".equals(host)) {
            String id = queryParam(uri, "id");
            if (id == null || id.isEmpty()) id = queryParam(uri, "eid");
            return "https://weixin.qq.com/sph/" + (id == null ? "" : id);
        }
        java.util.regex.Matcher m = SPH_PATH.matcher(uri.getPath() == null ? "" : uri.getPath());
        if (m.find()) return "https://weixin.qq.com/sph/" + m.group(1);
        return uri.toString();
    }

    /**
     * Resolve a Weixin video account share link to its direct media URL
     * by calling the parse API.
     * The response carries url / videoUrl / images[]. Only video media
     * is supported; image-only works report that honestly.
     */
    private static CastSource resolveSphShare(String originalUrl, java.net.URI uri) throws CastException {
        String shareUrl = canonicalSphUrl(uri);
        String encoded;
        try {
            encoded = java.net.URLEncoder.encode(shareUrl, "UTF-8");
        } catch (java.io.UnsupportedEncodingException enc) {
            throw new CastException("sph_resolve_failed", "视频号地址编码失败", enc);
        }
        // The separator is chosen at run time so the endpoint constant could carry its own query
        // without producing a second '?'.
        String sep = SPH_API_DEFAULT.contains("?") ? "&" : "?";
        String apiUrl = SPH_API_DEFAULT + sep + "url=" + encoded;
        Http.Resp resp;
        try {
            resp = Http.getLimited(apiUrl,
                    NetUtil.UA,
                    null, "application/json, text/plain, */*", MAX_PAGE);
        } catch (Exception e) {
            throw new CastException("sph_resolve_failed", "视频号解析接口不可用: " + brief(e), e);
        }
        if (resp.code >= 400) {
            throw new CastException("sph_resolve_failed", "视频号解析接口返回 HTTP " + resp.code);
        }
        org.json.JSONObject api;
        try {
            api = new org.json.JSONObject(decodeBody(resp));
        } catch (Exception e) {
            throw new CastException("sph_resolve_failed", "视频号解析结果无法读取: " + brief(e), e);
        }
        String code = api.optString("code", "");
        // org.json's optString renders a numeric code as text, so a numeric 0 or 200 also counts
        // as success. A missing code counts as success too.
        boolean ok = code.isEmpty() || "0".equals(code) || "200".equals(code);
        if (!ok) {
            // Prefers msg, then message, then a generic failure text; trimTitle caps it at 80
            // characters.
            String msg = api.optString("msg", api.optString("message", "解析失败"));
            throw new CastException("sph_resolve_failed", "视频号解析失败: " + trimTitle(msg));
        }
        org.json.JSONObject data = api.optJSONObject("data");
        if (data == null) {
            throw new CastException("sph_resolve_failed", "视频号解析结果缺少媒体信息");
        }
        String media = sphMediaUrl(data);
        if (media.isEmpty()) {
            // No playable URL was found: an images array tells an image-only post apart from one
            // that has no usable video.
            boolean images = false;
            org.json.JSONArray arr = data.optJSONArray("images");
            if (arr != null && arr.length() > 0) images = true;
            throw new CastException("unsupported_media",
                    images ? "这是视频号图文作品，暂不支持投屏" : "视频号作品没有可播放的视频地址；请稍后重试或粘贴 m3u8/mp4 直链");
        }
        java.net.URI mediaUri;
        try {
            mediaUri = new java.net.URI(media);
        } catch (Exception e) {
            throw new CastException("sph_resolve_failed", "视频号媒体地址格式不正确", e);
        }
        String scheme = mediaUri.getScheme();
        if (scheme == null || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))
                || mediaUri.getHost() == null) {
            throw new CastException("sph_resolve_failed", "视频号媒体地址无效");
        }
        // The returned media host is checked too, not only the share host, before anything is
        // handed to the player.
        checkPublicHost(mediaUri);
        String mediaPath = mediaUri.getPath() == null ? "" : mediaUri.getPath().toLowerCase(Locale.US);
        // .m3u8 is labeled hls, .flv flv and anything else mp4. Unlike mediaSource, no manifest is
        // fetched here, so the result is always marked not live.
        String mediaKind = mediaPath.endsWith(".m3u8") ? "hls" : mediaPath.endsWith(".flv") ? "flv" : "mp4";
        String titleValue = trimTitle(data.optString("title", ""));
        if (titleValue.isEmpty()) titleValue = "视频号";
        // These headers travel with the CastSource so the player can request the media with the
        // same Referer and agent the API result was meant for.
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", SPH_REFERER);
        headers.put("User-Agent", NetUtil.UA);
        headers.put("Accept", "*/*");
        return new CastSource(media, mediaKind, false, titleValue, SPH_REFERER, headers);
    }

    /** Picks the best direct media URL from a parse-API data object. */
    private static String sphMediaUrl(org.json.JSONObject data) {
        // Keys are tried in this order and the first value isSphMedia accepts wins; only after all
        // four fail is video_backup scanned.
        String[] keys = new String[]{"url", "videoUrl", "playable_url", "mediaUrl"};
        for (String key : keys) {
            String candidate = data.optString(key, "");
            if (isSphMedia(candidate)) return candidate;
        }
        org.json.JSONArray backup = data.optJSONArray("video_backup");
        if (backup != null) {
            // Entries that are not objects or whose url fails isSphMedia are skipped; an empty
            // string means nothing usable was found.
            for (int i = 0; i < backup.length(); i += 1) {
                org.json.JSONObject item = backup.optJSONObject(i);
                if (item == null) continue;
                String candidate = item.optString("url", "");
                if (isSphMedia(candidate)) return candidate;
            }
        }
        return "";
    }

    /** Accepts real media URLs, rejecting image CDN / cover links. */
    private static boolean isSphMedia(String raw) {
        if (raw == null || raw.isEmpty()) return false;
        try {
            java.net.URI uri = new java.net.URI(raw);
            if (uri.getHost() == null) return false;
            String host = uri.getHost().toLowerCase(Locale.US);
            String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.US);
            if (path.endsWith(".m3u8") || path.endsWith(".mp4") || path.endsWith(".flv")) return true;
            if (host.endsWith("video.qq.com") && path.contains("stodownload")) return true;
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every media path ends here, so the public-host check always runs on the final media URL. HLS
     * is fetched and validated; other kinds are returned without a request.
     */
    private static CastSource mediaSource(String url, String kind, String pageUrl,
            Map<String, String> extraHeaders, String title) throws CastException {
        try {
            checkPublicHost(new java.net.URI(url));
        } catch (CastException e) {
            throw e;
        } catch (Exception e) {
            throw new CastException("invalid_url", "媒体地址格式不正确", e);
        }
        // Copies the caller's map so adding Referer never mutates it; a non-null pageUrl overrides
        // any Referer already there.
        Map<String, String> headers = extraHeaders == null ? new HashMap<>() : new HashMap<>(extraHeaders);
        if (pageUrl != null) headers.put("Referer", pageUrl);
        if ("hls".equals(kind)) {
            Http.Resp resp;
            try {
                resp = Http.getLimited(url,
                        NetUtil.UA,
                        headers.get("Referer"),
                        "application/vnd.apple.mpegurl,application/x-mpegURL,*/*", MAX_MANIFEST);
            } catch (Exception e) {
                throw new CastException("media_unreachable", "视频清单打开失败: " + brief(e), e);
            }
            if (resp.code >= 400) throw new CastException("media_unreachable", "视频清单返回 HTTP " + resp.code);
            String body = decodeBody(resp);
            // The body must begin exactly with the tag; leading whitespace or a byte-order mark
            // fails this check.
            if (!body.startsWith("#EXTM3U")) throw new CastException("media_not_direct", "该地址不是有效的 m3u8 清单");
            // A master playlist carries no ENDLIST of its own; its first variant's playlist tells
            // live from on-demand.
            java.util.regex.Matcher variant = VARIANT.matcher(body);
            if (variant.find()) {
                String variantUrl = resolve(url, variant.group(1));
                try {
                    checkPublicHost(java.net.URI.create(variantUrl));
                    body = decodeBody(Http.getLimited(variantUrl,
                            NetUtil.UA,
                            headers.get("Referer"),
                            "application/vnd.apple.mpegurl,application/x-mpegURL,*/*", MAX_MANIFEST));
                } catch (CastException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CastException("media_unreachable", "视频清单打开失败: " + brief(e), e);
                }
            }
            return hlsSource(url, body, pageUrl, headers, title);
        }
        return new CastSource(url, kind, false, title, pageUrl, headers);
    }

    /**
     * A manifest (a master playlist's first variant) with neither an ENDLIST tag nor a VOD
     * playlist type is treated as live. For example, a playlist that lists segments but has no
     * ENDLIST is live. The tag check is case-insensitive because the text is uppercased first.
     */
    private static CastSource hlsSource(String url, String manifest, String pageUrl,
            Map<String, String> headers, String title) {
        String upper = manifest.toUpperCase(Locale.US);
        boolean live = !upper.contains("#EXT-X-ENDLIST") && !upper.contains("#EXT-X-PLAYLIST-TYPE:VOD");
        return new CastSource(url, "hls", live, title, pageUrl, headers);
    }

    /** Reads the player_* config objects, preferring the one flagged "play". */
    private static CastSource fromPlayerConfig(String pageUrl, String body) throws CastException {
        // Scans every player_* assignment. The first parsed object with a non-empty url becomes
        // the fallback; the first one whose flag is "play" wins and ends the scan. For example, a
        // download-flagged object followed by a "play"-flagged one yields the second.
        java.util.regex.Matcher m = PLAYER_ASSIGN.matcher(body);
        org.json.JSONObject config = null;
        org.json.JSONObject fallback = null;
        while (m.find()) {
            String object = balancedObject(body, m.end() - 1);
            // An unbalanced object yields null and is skipped; malformed JSON is swallowed below
            // for the same reason.
            if (object == null) continue;
            try {
                org.json.JSONObject parsed = new org.json.JSONObject(object);
                if (parsed.optString("url", "").isEmpty()) continue;
                if (fallback == null) fallback = parsed;
                if ("play".equals(parsed.optString("flag", ""))) { config = parsed; break; }
            } catch (Exception ignore) {
                // Keep scanning later objects.
            }
        }
        if (config != null) fallback = config;
        if (fallback == null) return null;

        int encrypt = fallback.optInt("encrypt", 0);
        // The encrypt value picks the decoding of url; a decoded empty string means the config
        // names no media.
        String decodedUrl = decrypt(fallback.optString("url", ""), encrypt);
        if (decodedUrl.isEmpty()) throw new CastException("no_player_found", "播放器配置里没有视频地址");
        // Relative player URLs resolve against the page URL; this is the two-argument helper, not
        // the public resolve.
        String mediaUrl = resolve(pageUrl, decodedUrl);

        String from = fallback.optString("from", "");
        String kind = kindForPath(pathOf(mediaUrl));
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", pageUrl);

        // Only extensionless URLs trigger the two extra requests, and the parse-API check runs
        // first so such sources fail without being sniffed.
        if (kind == null) {
            // No media extension: reject sources needing a parse API, then sniff the content.
            checkParseApi(pageUrl, from);
            kind = sniffKind(mediaUrl, pageUrl);
            if (kind == null) throw new CastException("media_not_direct", "播放器地址不是可直接播放的媒体");
        }
        CastSource source = mediaSource(mediaUrl, kind, pageUrl, headers, titleFromPlayer(fallback, body, mediaUrl));
        // The catalog comes from links on the same page, so the source already carries the page
        // title when episode data is attached.
        applyCatalog(source, pageUrl, body);
        return source;
    }

    /** var now="..." carries the media path on some players. It is
     *  handled before the generic &lt;video src&gt; fallback. */
    private static CastSource fromNowVar(String pageUrl, String body) throws CastException {
        // Unlike fromVideoTags, an unknown extension returns null instead of sniffing, letting the
        // tag search run next.
        String media = firstMatch(NOW_VAR, body);
        if (media == null) return null;
        String mediaUrl = resolve(pageUrl, media.trim());
        String kind = kindForPath(pathOf(mediaUrl));
        if (kind == null) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", pageUrl);
        CastSource source = mediaSource(mediaUrl, kind, pageUrl, headers,
                titleFromHtml(body, mediaUrl));
        applyCatalog(source, pageUrl, body);
        return source;
    }

    /**
     * Tries video/source src first, then og:video in both attribute orders; only the first match
     * of each pattern is considered. No catalog is attached on this path.
     */
    private static CastSource fromVideoTags(String pageUrl, String body) throws CastException {
        String media = firstMatch(VIDEO_SRC, body);
        if (media == null) media = firstMatch(OG_VIDEO_1, body);
        if (media == null) media = firstMatch(OG_VIDEO_2, body);
        if (media == null) return null;
        String mediaUrl = resolve(pageUrl, media);
        String kind = kindForPath(pathOf(mediaUrl));
        if (kind == null) kind = sniffKind(mediaUrl, pageUrl);
        if (kind == null) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Referer", pageUrl);
        return mediaSource(mediaUrl, kind, pageUrl, headers, titleFromHtml(body, mediaUrl));
    }

    private static String firstMatch(java.util.regex.Pattern pattern, String body) {
        java.util.regex.Matcher m = pattern.matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** Reads only the first 1 KiB of a URL whose extension gives no hint, once its host is public. */
    private static String sniffKind(String url, String pageUrl) throws CastException {
        Http.Resp head;
        try {
            checkPublicHost(java.net.URI.create(url));
            head = Http.getLimited(url,
                    NetUtil.UA,
                    pageUrl, "*/*", 1024);
        } catch (CastException e) {
            throw e;
        } catch (Exception e) {
            throw new CastException("media_unreachable", "视频地址打开失败: " + brief(e), e);
        }
        if (head.code >= 400) throw new CastException("media_unreachable", "视频地址返回 HTTP " + head.code);
        String type = head.contentType == null ? "" : head.contentType.toLowerCase(Locale.US);
        // Checked in order, so a "video/x-flv" type returns flv before the generic "video/" rule
        // would label it mp4.
        if (head.text().startsWith("#EXTM3U") || type.contains("mpegurl")) return "hls";
        if (type.contains("flv")) return "flv";
        if (type.contains("mp4") || type.contains("video/")) return "mp4";
        // Null means unrecognized; callers turn it into media_not_direct or move on to the next
        // extractor.
        return null;
    }

    /**
     * encrypt 0 returns the text as is, 1 applies unescape, and 2 Base64-decodes then unescapes.
     * Other values throw player_encrypt_unsupported; any other decoding failure is rethrown under
     * the same code.
     */
    private static String decrypt(String raw, int encrypt) throws CastException {
        if (encrypt == 0) return raw;
        try {
            if (encrypt == 1) return unescape(raw);
            if (encrypt == 2) {
                byte[] decoded;
                try {
                    // Standard Base64 is tried first; if it throws, the URL-safe alphabet without
                    // line wrapping is tried.
                    decoded = android.util.Base64.decode(raw, android.util.Base64.DEFAULT);
                } catch (Exception defaultWrapped) {
                    decoded = android.util.Base64.decode(raw, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP);
                }
                return unescape(new String(decoded, StandardCharsets.UTF_8));
            }
            throw new CastException("player_encrypt_unsupported", "不支持的播放器加密方式 encrypt=" + encrypt);
        } catch (CastException e) {
            throw e;
        } catch (Exception e) {
            throw new CastException("player_encrypt_unsupported", "播放器地址解码失败");
        }
    }

    /** JavaScript unescape() for ASCII and UTF-8 percent sequences. */
    private static String unescape(String input) {
        // Percent sequences are handled two ways. %uXXXX appends one UTF-16 unit directly. %XX
        // bytes collect in a buffer, so a multi-byte UTF-8 character split over several %XX
        // sequences is decoded as a whole when a literal character, a %u sequence or the end
        // flushes the buffer.
        StringBuilder out = new StringBuilder(input.length());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < input.length(); i += 1) {
            char ch = input.charAt(i);
            // Requires five characters after the '%' so that all four hex digits exist; otherwise
            // the sequence falls through to the two-digit or literal handling.
            if (ch == '%' && i + 5 < input.length() && input.charAt(i + 1) == 'u') {
                int codePoint = hex(input, i + 2, 4);
                if (codePoint >= 0) {
                    flush(out, bytes);
                    out.append((char) codePoint);
                    i += 5;
                    continue;
                }
            }
            // A '%' with too few following characters or with non-hex digits is kept as a literal
            // character.
            if (ch == '%' && i + 2 < input.length()) {
                int value = hex(input, i + 1, 2);
                if (value >= 0) {
                    bytes.write(value);
                    i += 2;
                    continue;
                }
            }
            flush(out, bytes);
            out.append(ch);
        }
        flush(out, bytes);
        return out.toString();
    }

    /**
     * Decodes pending bytes as UTF-8 and clears the buffer; the size check makes extra calls free.
     */
    private static void flush(StringBuilder out, ByteArrayOutputStream bytes) {
        if (bytes.size() == 0) return;
        out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        bytes.reset();
    }

    /**
     * Parses length hex digits from start, returning -1 if any is not hex; "1F" gives 1*16+15 =
     * 31. Callers must ensure the range is in bounds.
     */
    private static int hex(String value, int start, int length) {
        int out = 0;
        for (int i = 0; i < length; i += 1) {
            int digit = Character.digit(value.charAt(start + i), 16);
            if (digit < 0) return -1;
            out = (out << 4) | digit;
        }
        return out;
    }

    /** Finds the object literal corresponding to player_* = { ... }. */
    private static String balancedObject(String body, int open) {
        // Counts braces from open until depth returns to zero. "{a:{b:1}}" goes 1, 2, 1, 0 and
        // returns the whole text. Braces inside double-quoted strings are ignored, including after
        // backslash escapes; running off the end returns null.
        if (open < 0 || open >= body.length() || body.charAt(open) != '{') return null;
        int depth = 0;
        boolean quoted = false;
        boolean escaped = false;
        for (int i = open; i < body.length(); i += 1) {
            char ch = body.charAt(i);
            if (quoted) {
                if (escaped) escaped = false;
                else if (ch == '\\') escaped = true;
                else if (ch == '"') quoted = false;
                continue;
            }
            if (ch == '"') quoted = true;
            else if (ch == '{') depth += 1;
            else if (ch == '}') {
                depth -= 1;
                if (depth == 0) return body.substring(open, i + 1);
            }
        }
        return null;
    }

    /** Rejects sources whose entry in the site's playerconfig.js names a parse API. */
    private static void checkParseApi(String pageUrl, String playerKey) throws CastException {
        // Without a player key there is nothing to look up, so the check passes.
        if (playerKey == null || playerKey.isEmpty()) return;
        try {
            java.net.URI page = java.net.URI.create(pageUrl);
            // The config script is always looked for at this fixed path on the page's own scheme
            // and authority.
            String config = page.getScheme() + "://" + page.getAuthority() + "/static/js/playerconfig.js";
            Http.Resp resp = Http.getLimited(config,
                    NetUtil.UA,
                    pageUrl, "*/*", 512 * 1024);
            if (resp.code >= 400) return;
            String body = decodeBody(resp);
            // The key is quoted so regex characters in it match literally. The entry's parse field
            // must appear before its first closing brace.
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                    "\"" + java.util.regex.Pattern.quote(playerKey) + "\"\\s*:\\s*\\{[^}]*\"parse\"\\s*:\\s*\"([^\"]*)\"")
                    .matcher(body);
            if (matcher.find() && matcher.group(1).length() > 0) {
                throw new CastException("parse_api_required", "该片源需要第三方解析接口，暂不支持");
            }
        } catch (CastException e) {
            // Only the parse_api_required decision propagates; fetch or parse failures leave the
            // extracted source in place.
            throw e;
        } catch (Exception ignored) {
            // No parse API metadata: retain the successful extraction.
        }
    }

    /**
     * Attaches the episode catalog found on the page. Every episode group
     * carries its own URL list, so groups with different episode counts
     * are represented exactly.
     */
    private static void applyCatalog(CastSource source, String pageUrl, String html) {
        // Mutates the given source: the catalog and the current episode's name are set only when a
        // catalog could be built.
        CastCatalog catalog = parseCatalog(pageUrl, html, source.title);
        if (catalog == null) return;
        source.catalog = catalog;
        CastCatalog.Episode current = catalog.currentEpisode();
        if (current != null) source.episodeName = current.name;
    }

    /**
     * Builds groups (play lines) of episodes from anchors whose episode path shares the page's own
     * context. The page URL must itself be an episode path, otherwise null. Groups are keyed by
     * flag, sorted, optionally renamed from tab labels, and the page's own flag and number select
     * the current group and episode.
     */
    private static CastCatalog parseCatalog(String pageUrl, String html, String title) {
        java.net.URI base;
        try {
            base = java.net.URI.create(pageUrl);
        } catch (Exception e) {
            return null;
        }
        String path = base.getPath();
        if (path == null) return null;
        String[] recognized = episodeKey(path);
        if (recognized == null) return null;
        String contextPath = recognized[0];
        String currentFlag = recognized[1];
        int currentNumber = parseInt(recognized[2]);

        CastCatalog catalog = new CastCatalog(title);
        Map<String, CastCatalog.Group> groups = new LinkedHashMap<>();
        // The page's share_token, if any, is carried onto every episode URL so it keeps working.
        String shareToken = queryParam(base, "share_token");
        java.util.regex.Matcher anchors = ANCHOR.matcher(html);
        int firstPosition = -1;
        int firstOnePosition = -1;
        int seen = 0;
        // At most 6000 anchors are examined; the post-increment counts the anchor that has just
        // been found.
        while (anchors.find() && seen++ < 6000) {
            String href = attr(HREF_ATTR, anchors.group(1));
            if (href == null) continue;
            href = href.trim();
            String lower = href.toLowerCase(Locale.US);
            if (href.isEmpty() || href.startsWith("#")
                    || lower.startsWith("javascript:")) continue;
            String resolved = resolveUrl(base, href);
            if (resolved == null) continue;
            java.net.URI target;
            try {
                target = java.net.URI.create(resolved);
            } catch (Exception ignored) {
                continue;
            }
            String targetPath = target.getPath();
            if (targetPath == null) continue;
            String[] parsed = episodeKey(targetPath);
            // Links to other shows share the site's path pattern but not the context, so they are
            // dropped here.
            if (parsed == null || !contextPath.equals(parsed[0])) continue;
            String flag = parsed[1];
            int number = parseInt(parsed[2]);
            if (number < 0) continue;

            CastCatalog.Group group = groups.get(flag);
            if (group == null) {
                group = new CastCatalog.Group(flag, "线路" + flag);
                groups.put(flag, group);
            }
            // Positions are recorded before the 1000-episode cap, so a full group still sorts by
            // where its links first appear.
            group.firstPos = Math.min(group.firstPos, anchors.start());
            if (number == 1) group.firstOnePos = Math.min(group.firstOnePos, anchors.start());
            if (group.episodes.size() >= 1000) continue;
            String text = cleanAnchor(anchors.group(2));
            if (text.isEmpty()) text = attr(TITLE_ATTR, anchors.group(1));
            String name = normalizeEpisodeName(text, number);
            String episodeUrl = addShareToken(resolved, shareToken);
            // Duplicate URLs in one group keep a single entry but may take a better name. For
            // example, a link first seen as "next episode" (rank 1) is renamed when a numbered
            // label (rank 3) for the same URL appears.
            CastCatalog.Episode existing = findEpisode(group, episodeUrl);
            if (existing != null) {
                if (episodeNameRank(name) > episodeNameRank(existing.name)) {
                    existing.name = name;
                }
                continue;
            }
            group.episodes.add(new CastCatalog.Episode(name, episodeUrl, number));
            if (firstPosition < 0) firstPosition = anchors.start();
            if (number == 1 && firstOnePosition < 0) {
                firstOnePosition = anchors.start();
            }
        }

        if (groups.isEmpty()) return null;
        for (CastCatalog.Group group : groups.values()) {
            if (group.episodes.isEmpty()) continue;
            // Episodes are ordered by number, not by where they appear in the page.
            Collections.sort(group.episodes, (lo, hi) ->
                    Integer.compare(lo.number, hi.number));
            catalog.groups.add(group);
        }
        if (catalog.groups.isEmpty()) return null;
        // Groups sort by the offset of their episode-1 link, or their first link when no episode 1
        // exists (Integer.MAX_VALUE marks none). For example, a group with episode 1 at offset 500
        // precedes one with episode 1 at 900.
        Collections.sort(catalog.groups, (one, two) -> Integer.compare(
                one.firstOnePos == Integer.MAX_VALUE ? one.firstPos : one.firstOnePos,
                two.firstOnePos == Integer.MAX_VALUE ? two.firstPos : two.firstOnePos));

        // Tab labels are searched for before the first episode-1 link, or before the first episode
        // link when that offset is not positive.
        int labelEnd = firstOnePosition > 0 ? firstOnePosition : firstPosition;
        List<String> labels = readTabLabels(html, labelEnd, catalog.groups.size());
        for (int i = 0; i < labels.size() && i < catalog.groups.size(); i += 1) {
            catalog.groups.get(i).name = labels.get(i);
        }
        // Picks the group whose key equals the page's own flag. When none matches, currentGroup
        // keeps its CastCatalog default and no current episode is chosen.
        for (int i = 0; i < catalog.groups.size(); i += 1) {
            if (catalog.groups.get(i).key.equals(currentFlag)) {
                catalog.currentGroup = i;
                break;
            }
        }
        if (catalog.currentGroup >= 0) {
            List<CastCatalog.Episode> selected =
                    catalog.groups.get(catalog.currentGroup).episodes;
            for (int i = 0; i < selected.size(); i += 1) {
                if (selected.get(i).number == currentNumber) {
                    catalog.currentEpisode = i;
                    break;
                }
            }
        }
        return catalog;
    }

    /** Returns contextPath, flag and number for /path-flag-number.html. */
    private static String[] episodeKey(String path) {
        java.util.regex.Matcher ordinary = EPISODE_PATH.matcher(path);
        if (ordinary.matches()) {
            return new String[]{ordinary.group(1), ordinary.group(2), ordinary.group(3)};
        }
        // /play/{vod}/{flag}/{seq}.html keeps the vod id as the context, so
        // flags and episodes of one play page form a catalog while other
        // videos of the site stay excluded.
        java.util.regex.Matcher play = PLAY_PATH.matcher(path);
        if (play.matches()) {
            return new String[]{"/play/" + play.group(1), play.group(2), play.group(3)};
        }
        return null;
    }

    /**
     * Takes the last h2 opening before the given offset; its closing tag must also end before that
     * offset. Anchors inside it become labels.
     */
    private static List<String> readTabLabels(String html, int before, int expected) {
        List<String> labels = new ArrayList<>();
        int end = Math.min(before, html.length());
        if (end <= 0 || expected <= 0) return labels;
        int heading = html.lastIndexOf("<h2", end);
        if (heading < 0) return labels;
        int closing = html.indexOf("</h2>", heading);
        if (closing < 0 || closing > end) return labels;
        java.util.regex.Matcher anchors = ANCHOR.matcher(html.substring(heading, closing));
        // Scanning stops once more than expected + 2 labels are collected, since that count can no
        // longer match.
        while (anchors.find() && labels.size() <= expected + 2) {
            // Tab labels are script-driven anchors; real links are skipped.
            String href = attr(HREF_ATTR, anchors.group(1));
            // Anchors with an empty, "#" or javascript: href are kept as labels; anchors pointing
            // to real addresses are skipped.
            if (href != null && !href.isEmpty() && !href.startsWith("#")
                    && !href.toLowerCase(Locale.US).startsWith("javascript:")) continue;
            String text = cleanAnchor(anchors.group(2));
            // Skips empty labels, labels longer than 12 characters and sort-direction toggles.
            if (text.isEmpty() || text.length() > 12 || text.contains("正序")
                    || text.contains("倒序") || text.contains("排序")) continue;
            labels.add(text);
        }
        // Use the labels only when their count matches the groups;
        // otherwise the default line names stay.
        if (labels.size() != expected) labels.clear();
        return labels;
    }

    /**
     * Replaces tags with spaces, decodes six common entities, collapses whitespace and caps the
     * result at 40 characters.
     */
    private static String cleanAnchor(String html) {
        if (html == null) return "";
        String text = TAGS.matcher(html).replaceAll(" ");
        text = text.replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        text = SPACES.matcher(text).replaceAll(" ").trim();
        return text.length() > 40 ? text.substring(0, 40) : text;
    }

    /**
     * Generic play buttons count as no label. An empty label becomes the numbered-episode form
     * built from the link's number, and a bare "12" becomes the same form with 12.
     */
    private static String normalizeEpisodeName(String label, int number) {
        String value = label == null ? "" : label.trim();
        if ("立即播放".equals(value) || "播放".equals(value)) value = "";
        if (value.isEmpty()) return "第" + number + "集";
        if (DIGITS.matcher(value).matches()) return "第" + value + "集";
        return value;
    }

    /** Finds an episode of the group by its URL. */
    private static CastCatalog.Episode findEpisode(CastCatalog.Group group, String url) {
        for (CastCatalog.Episode episode : group.episodes) {
            if (episode.url.equals(url)) return episode;
        }
        return null;
    }

    /**
     * Ranks labels for the duplicate-URL rename: 0 for empty, 1 for navigation or play-button
     * text, 3 for the exact numbered-episode form with one to four digits, and 2 for anything
     * else.
     */
    private static int episodeNameRank(String label) {
        if (label == null || label.isEmpty()) return 0;
        if (label.contains("上集") || label.contains("下集") || label.contains("上一集")
                || label.contains("下一集") || label.contains("上一页")
                || label.contains("下一页") || label.contains("立即播放")) return 1;
        if (label.startsWith("第") && label.endsWith("集")
                && DIGITS.matcher(label.substring(1, label.length() - 1)).matches()) return 3;
        return 2;
    }

    /**
     * Appends the token with '&' or '?' as the URL requires, skipping URLs that already carry a
     * share_token. For example, token "abc" gives ".../1-1-2.html?share_token=abc".
     */
    private static String addShareToken(String url, String token) {
        if (token == null || token.isEmpty() || url.contains("share_token=")) return url;
        try {
            String encoded = java.net.URLEncoder.encode(token, "UTF-8");
            return url + (url.contains("?") ? "&" : "?") + "share_token=" + encoded;
        } catch (Exception encodeFailure) {
            return url;
        }
    }

    /**
     * Returns the value after the first '=' of the first part whose name matches exactly. Parts
     * without '=' or with an empty name are ignored; null means absent.
     */
    private static String queryParam(java.net.URI uri, String name) {
        String query = uri.getQuery();
        if (query == null) return null;
        for (String part : query.split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0 && part.substring(0, equals).equals(name)) {
                return part.substring(equals + 1);
            }
        }
        return null;
    }

    /**
     * Returns null on failure so callers skip the link; the two-argument resolve instead falls
     * back to the raw text.
     */
    private static String resolveUrl(java.net.URI base, String raw) {
        try {
            return base.resolve(raw).toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static String attr(java.util.regex.Pattern pattern, String html) {
        java.util.regex.Matcher matcher = pattern.matcher(html);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Any unparseable value, including numbers beyond int range, becomes -1; callers skip such
     * episodes.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The player config's vod_data.vod_name wins; otherwise the page title or media file name is
     * used.
     */
    private static String titleFromPlayer(org.json.JSONObject config, String html, String mediaUrl) {
        org.json.JSONObject data = config.optJSONObject("vod_data");
        if (data != null) {
            String name = data.optString("vod_name", "").trim();
            if (!name.isEmpty()) return trimTitle(name);
        }
        return titleFromHtml(html, mediaUrl);
    }

    private static String titleFromHtml(String html, String mediaUrl) {
        java.util.regex.Matcher m = TITLE.matcher(html);
        if (m.find()) {
            String raw = m.group(1).replaceAll("<[^>]+>", "").trim();
            // Prefer the text inside 《》
            int open = raw.indexOf('\u300A');
            int close = raw.indexOf('\u300B', open + 1);
            if (open >= 0 && close > open) raw = raw.substring(open + 1, close);
            if (!raw.isEmpty()) return trimTitle(raw);
        }
        return titleFromUri(mediaUrl);
    }

    /**
     * Uses the last path segment as the title, e.g. ".../clip.mp4" gives "clip.mp4"; an empty
     * segment or parse failure gives the default title.
     */
    private static String titleFromUri(String url) {
        try {
            String path = java.net.URI.create(url).getPath();
            if (path != null) {
                int slash = path.lastIndexOf('/');
                if (slash >= 0) path = path.substring(slash + 1);
                if (!path.isEmpty()) return trimTitle(path);
            }
        } catch (Exception e) {
            // Fall through
        }
        return "投屏";
    }

    /**
     * Caps titles at 80 characters after trimming; raw must not be null.
     */
    private static String trimTitle(String raw) {
        String value = raw.trim();
        return value.length() > 80 ? value.substring(0, 80) : value;
    }

    /**
     * Lowercased so kindForPath can compare extensions; a parse failure gives "", which
     * kindForPath maps to null.
     */
    private static String pathOf(String absoluteUrl) {
        try {
            String path = java.net.URI.create(absoluteUrl).getPath();
            return path == null ? "" : path.toLowerCase(Locale.US);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Resolves a possibly relative URL against the page; on failure the raw text is returned as
     * is.
     */
    private static String resolve(String pageUrl, String ref) {
        try {
            return java.net.URI.create(pageUrl).resolve(ref).toString();
        } catch (Exception e) {
            return ref;
        }
    }

    private static String decodeBody(Http.Resp resp) {
        String type = resp.contentType == null ? "" : resp.contentType.toLowerCase(Locale.US);
        java.nio.charset.Charset charset = StandardCharsets.UTF_8;
        // Works on the lowercased Content-Type, e.g. "text/html; charset=GBK" yields "gbk". An
        // unknown or unsupported name leaves UTF-8.
        int idx = type.indexOf("charset=");
        if (idx >= 0) {
            String name = type.substring(idx + 8).trim();
            int semi = name.indexOf(';');
            if (semi >= 0) name = name.substring(0, semi);
            try { charset = java.nio.charset.Charset.forName(name.trim()); } catch (Exception ignore) {}
        }
        return new String(resp.body, charset);
    }

    /**
     * Short text for user-facing errors: the exception message, or the simple class name when the
     * message is null or empty.
     */
    private static String brief(Throwable e) {
        String m = e.getMessage();
        return m == null || m.isEmpty() ? e.getClass().getSimpleName() : m;
    }
}
