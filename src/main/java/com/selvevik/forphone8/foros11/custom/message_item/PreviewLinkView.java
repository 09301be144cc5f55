/*
 * makePreview resets the row to show only the link, then runs an AsyncTask: fetch runs on a pool
 * thread, and onPostExecute fills the views on the main thread and calls the callback, even after
 * a failed fetch. fetch reads roughly the first 256 KiB of the page as UTF-8, gathers each meta
 * tag's name or property with its content, picks the title and description, and downloads og:image
 * resolved against the page's final URL. loader holds the running task so that binding another
 * link can cancel it.
 */
package com.selvevik.forphone8.foros11.custom.message_item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvevik.forphone8.foros11.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The preview under a message holding a link. It shows the link at once, fetches the linked page in
 * the background and then adds the page's title, description and image, taken from its og: meta tags
 * (the title element and the description meta tag when those are missing). A page that can't be
 * fetched leaves the link alone.
 */
public class PreviewLinkView extends FrameLayout {

    /**
     * Called once for each load that is not cancelled, whether or not a preview was found.
     */
    public interface OnPreviewLoadCompleteCallback {
        void onPreviewCompleteListener();
    }

    /**
     * The read loop checks this before each read, so a page can exceed it by up to one 8 KiB
     * buffer.
     */
    private static final int MAX_PAGE_BYTES = 256 * 1024;
    private static final int TIMEOUT_MS = 10000;
    /**
     * The lazy group stops at the first closing tag, and DOTALL lets a title span lines.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is the attribute name, group 2 a double-quoted value and group 3 a single-quoted
     * one; unquoted values are not matched.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    public PreviewLinkView(@NonNull Context context) {
        super(context);
        initView();
    }

    public PreviewLinkView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    ImageView imv_image;
    TextView tv_title;
    TextView tv_description;
    TextView tv_url;
    private String url;
    private AsyncTask<Void, Void, Preview> loader;

    private void initView() {
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.preview_link_view, this, true);
        imv_image = rootView.findViewById(R.id.preview_link_image);
        tv_title = rootView.findViewById(R.id.preview_link_title);
        tv_description = rootView.findViewById(R.id.preview_link_description);
        tv_url = rootView.findViewById(R.id.preview_link_url);
    }

    public void setColor(String color) {
        int textColor = Color.parseColor(color);
        tv_title.setTextColor(textColor);
        tv_description.setTextColor(textColor);
        tv_url.setTextColor(textColor);
    }

    /**
     * A recycled row bound again to the same link keeps its preview. A row bound to another link
     * drops the load still running for the old one.
     */
    public void makePreview(final String url, final OnPreviewLoadCompleteCallback callback) {
        if (url.equals(this.url)) {
            return;
        }
        this.url = url;
        if (loader != null) {
            // A cancelled AsyncTask never runs onPostExecute, so the old page can neither fill
            // this row nor call its callback.
            loader.cancel(true);
        }
        tv_url.setText(url);
        // Hides what the recycled row showed before, so nothing stale stays visible while the new
        // page loads.
        tv_title.setVisibility(GONE);
        tv_description.setVisibility(GONE);
        imv_image.setVisibility(GONE);
        imv_image.setImageDrawable(null);

        loader = new AsyncTask<Void, Void, Preview>() {
            @Override
            protected Preview doInBackground(Void... voids) {
                try {
                    return fetch(url);
                } catch (IOException | RuntimeException e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Preview preview) {
                if (preview != null) {
                    show(tv_title, preview.title);
                    show(tv_description, preview.description);
                    if (preview.image != null) {
                        imv_image.setImageBitmap(preview.image);
                        imv_image.setVisibility(VISIBLE);
                    }
                }
                if (callback != null) {
                    callback.onPreviewCompleteListener();
                }
            }
        };
        // Not the serial executor: a slow site must not hold up the app's other background work.
        loader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static void show(TextView textView, String text) {
        // An empty string counts as missing, so that view stays hidden.
        if (text != null && !text.isEmpty()) {
            textView.setText(text);
            textView.setVisibility(VISIBLE);
        }
    }

    private static class Preview {
        String title;
        String description;
        Bitmap image;
    }

    private static Preview fetch(String link) throws IOException {
        URL page = new URL(link.matches("(?is)https?://.*") ? link : "http://" + link);
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        String html;
        try {
            html = read(connection.getInputStream());
            // Read after the body, this is the URL after any redirects the connection followed,
            // and it serves as the base for a relative og:image.
            page = connection.getURL();
        } finally {
            connection.disconnect();
        }

        Map<String, String> meta = new HashMap<>();
        Matcher tag = META.matcher(html);
        while (tag.find()) {
            // If a tag has both property and name, whichever comes last sets the key.
            String key = null, content = null;
            Matcher attribute = ATTRIBUTE.matcher(tag.group());
            while (attribute.find()) {
                String name = attribute.group(1).toLowerCase(Locale.US);
                String value = attribute.group(2) != null ? attribute.group(2) : attribute.group(3);
                if (name.equals("property") || name.equals("name")) {
                    key = value.toLowerCase(Locale.US);
                } else if (name.equals("content")) {
                    content = value;
                }
            }
            // The first tag for a key wins, and later duplicates are ignored.
            if (key != null && content != null && !meta.containsKey(key)) {
                meta.put(key, content);
            }
        }

        Preview preview = new Preview();
        Matcher title = TITLE.matcher(html);
        // An empty og:title still wins over the title element and leaves the title hidden.
        preview.title = text(meta.containsKey("og:title") ? meta.get("og:title") : title.find() ? title.group(1) : null);
        // meta.get gives null when neither key exists, and text passes null through.
        preview.description = text(meta.containsKey("og:description") ? meta.get("og:description") : meta.get("description"));
        if (meta.containsKey("og:image")) {
            try {
                // Resolving against the page URL turns a relative path such as /a.png into a full
                // URL, while an absolute URL stays as it is.
                HttpURLConnection imageConnection = (HttpURLConnection) new URL(page, meta.get("og:image").trim()).openConnection();
                imageConnection.setConnectTimeout(TIMEOUT_MS);
                imageConnection.setReadTimeout(TIMEOUT_MS);
                try {
                    // decodeStream returns null for data it can't decode, which leaves the image
                    // hidden.
                    preview.image = BitmapFactory.decodeStream(imageConnection.getInputStream());
                } finally {
                    imageConnection.disconnect();
                }
            } catch (IOException e) {
                // the title and description still show
            }
        }
        return preview;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        // Stops once the cap is reached, so only the first part of a longer page is parsed.
        while (out.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        // Always decoded as UTF-8, whatever charset the page declares.
        return out.toString("UTF-8");
    }

    /** Resolves HTML entities and drops surrounding white space. */
    private static String text(String html) {
        // fromHtml also drops tags, and "a &amp; b" becomes "a & b".
        return html == null ? null : Html.fromHtml(html).toString().trim();
    }
}
