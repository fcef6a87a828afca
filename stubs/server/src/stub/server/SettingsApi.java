/*
 * The stand-in server's answers for settings and the app's web pages (see Server): the latest
 * release, pages by id and the feedback form, as plain HTML. Releases and pages come from
 * data.json ("release", "pages"); feedback sent is kept in memory.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The release is deep-copied per request, so putting the request's base before its url leaves the
 * seed unchanged; an unknown page id gets a not-found page, and blank feedback is not stored.
 */
public class SettingsApi {

    static void register(Server server) {
        final JsonObject seed = server.store.seed;
        final List<String> feedback = new ArrayList<>();

        server.route("GET", "/v1/app/version", req -> {
            JsonObject o = seed.getAsJsonObject("release").deepCopy();
            o.addProperty("url", req.base + o.get("url").getAsString());
            return o;
        });
        server.route("GET", "/web/page/(\\w+)", req -> {
            JsonObject page = seed.getAsJsonObject("pages").getAsJsonObject(req.match.group(1));
            if (page == null) {
                return html("页面不存在", "<p>这个页面不存在或已下线。</p>");
            }
            return html(page.get("title").getAsString(), page.get("body").getAsString());
        });
        server.route("GET", "/web/feedback", req -> html("意见反馈", "<form method=\"post\">"
                + "<textarea name=\"content\" rows=\"6\" style=\"width:100%\" placeholder=\"说说你遇到的问题或建议\"></textarea>"
                + "<p><input name=\"contact\" placeholder=\"联系方式（选填）\"></p><p><button type=\"submit\">提交</button></p></form>"));
        server.route("POST", "/web/feedback", req -> {
            String content = req.param("content");
            if (content == null || content.trim().isEmpty()) {
                return html("意见反馈", "<p>请先写下你的反馈。</p><p><a href=\"/web/feedback\">返回</a></p>");
            }
            feedback.add(content.trim() + " | " + req.param("contact"));
            return html("意见反馈", "<p>收到了，谢谢你的反馈！（第 " + feedback.size() + " 条）</p>");
        });
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body><h2>" + title + "</h2>" + body + "</body></html>";
    }
}
