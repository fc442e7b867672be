/*
 * Shows a bundled legal text in a TextView and turns a small line-tag markup into styled spans. A
 * caller first passes the page to loadLegalPage, which stores it and reports whether its raw
 * resource has any content. Later, when the base class builds the phone or tablet layout,
 * renderPage reads the same resource line by line and fills the header and body views. If no page
 * was stored before layout, renderPage only logs an error and leaves both views as inflated.
 */
package com.sellalia.common.catalog.fragments;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.sellalia.common.catalog.BaseApplication;
import com.sellalia.common.catalog.R;
import com.sellalia.common.catalog.activity.SettingsWorker;
import com.sellalia.common.catalog.activity.SettingsWorker.LegalPage;
import com.sellalia.common.catalog.util.ContentHelper;
import com.sellalia.common.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Scanner;

public final class LegalPageFragment extends BaseFragment {
    /*  MODEL  */

    private LegalPage legalPage;
    private TextView pageText;

    /**
     * Stores the page even when its text turns out empty, then returns true only when the raw
     * resource yields at least one character. The \A delimiter makes the Scanner treat the whole
     * stream as one token, so hasNext is false only for an empty resource. The stream is closed in
     * finally whether the check returns or throws.
     */
    public final boolean loadLegalPage(LegalPage legalPage) {
        this.legalPage = legalPage;

        InputStream in = BaseApplication.getAppResources().openRawResource(this.legalPage.rawResId);
        try {
            Scanner s = new Scanner(in);
            s.useDelimiter("\\A");
            return s.hasNext();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                Logger.error(fragmentClass, "Error closing legal page stream");
            }
        }
    }

    /*  METHODS TO OVERRIDE  */

    @LayoutRes
    @Override
    protected final int getLayoutId() {
        return R.layout.right_drawer_text_page;
    }

    @Override
    protected final void setupTabletContent() {
        renderPage();
    }

    @Override
    protected final void setupPhoneContent() {
        renderPage();
    }

    /*  UI CREATION  */

    private void renderPage() {
        if (legalPage == null) {
            Logger.error(fragmentClass, "Legal page not specified");
        } else {
            pageText = (TextView) rootView.findViewById(R.id.page_text);
            // LinkMovementMethod is what lets the ClickableSpan added for <cs> lines respond to
            // taps; without it the link text shows but ignores touches.
            pageText.setMovementMethod(LinkMovementMethod.getInstance());

            TextView header = (TextView) rootView.findViewById(R.id.header_text);
            header.setText(legalPage.title);

            // Add custom formatting based on each line's leading tag
            int id = legalPage.rawResId;
            SpannableStringBuilder mCheckedTextBuilder = new SpannableStringBuilder();
            InputStream is = getResources().openRawResource(id);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;

            try {
                while ((line = reader.readLine()) != null) {
                    // A newline goes before every line except the first, so joining adds no
                    // leading break; header lines add one more break of their own below.
                    if (mCheckedTextBuilder.length() > 0)
                        mCheckedTextBuilder.append('\n');

                    // Tags are checked in this order and only at the start of a line, except <cs>,
                    // which may sit anywhere; a line starting with b:: that also holds <cs> is
                    // only bolded, and its markup stays as raw text.
                    if (line.startsWith("h::")) {
                        final String headerVal = line.substring(3);
                        final int start = mCheckedTextBuilder.length();
                        mCheckedTextBuilder.append(headerVal);
                        // The header text is drawn 1.4 times larger. The newline appended after it
                        // carries a LineHeightSpan that takes 15 pixels off that line's bottom and
                        // descent, pulling the next text closer. For h::Terms appended at offset
                        // 0, the size span covers 0 to 5 and the height span covers 5 to 6.
                        mCheckedTextBuilder.setSpan(new RelativeSizeSpan(1.4f), start, mCheckedTextBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        mCheckedTextBuilder.append('\n');
                        mCheckedTextBuilder.setSpan(new LineHeightSpan() {
                                @Override
                                public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
                                                         @NonNull Paint.FontMetricsInt fm) {
                                    fm.bottom -= 15;
                                    fm.descent -= 15;
                                }
                            }, start + headerVal.length(), mCheckedTextBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (line.startsWith("b::")) {
                        String boldVal = line.substring(3);
                        int start = mCheckedTextBuilder.length();
                        mCheckedTextBuilder.append(boldVal);
                        mCheckedTextBuilder.setSpan(new StyleSpan(Typeface.BOLD), start, mCheckedTextBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (line.startsWith("bp::")) {
                        String bpVal = line.substring(4);
                        int start = mCheckedTextBuilder.length();
                        mCheckedTextBuilder.append(bpVal);
                        // A gap width of 25 pixels separates the bullet from the indented text of
                        // this paragraph.
                        mCheckedTextBuilder.setSpan(new BulletSpan(25), start, mCheckedTextBuilder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else if (line.contains("<cs>")) {
                        final int start = mCheckedTextBuilder.length();
                        final int codeStart = line.indexOf("<cs>");
                        final int codeEnd = line.indexOf("</cs>");
                        final String beforeText = line.substring(0, codeStart);
                        final String afterText = line.substring(codeEnd + 5);
                        final String code = line.substring(codeStart + 4, codeEnd);
                        final int split = code.indexOf("::");
                        final String linkTarget = code.substring(0, split);
                        final String linkText = code.substring(split + 2);

                        mCheckedTextBuilder.append(beforeText);
                        mCheckedTextBuilder.append(linkText);
                        mCheckedTextBuilder.append(afterText);
                        ClickableSpan clickSpan = new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Only the target privacy opens another page; any other target
                                // gives a span that does nothing when tapped.
                                if (linkTarget.equals("privacy")) {
                                    SettingsWorker.openLegalPage(LegalPage.PRIVACY_POLICY, activity);
                                }
                            }
                        };

                        final int linkStart = start + codeStart;
                        final int end = mCheckedTextBuilder.length() - afterText.length();
                        mCheckedTextBuilder.setSpan(clickSpan, linkStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // A color span matching the view's current text color is laid over the
                        // same range as the link.
                        mCheckedTextBuilder.setSpan(
                            new ForegroundColorSpan(pageText.getCurrentTextColor()),
                            linkStart, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } else {
                        mCheckedTextBuilder.append(line);
                    }
                }
            } catch (IOException e) {
                // A read error keeps the lines built so far, and they are still set on the view
                // below.
                Logger.error(fragmentClass, "Error reading settings text file", e);
            } finally {
                ContentHelper.closeQuietly(reader);
            }

            pageText.setText(mCheckedTextBuilder);
        }
    }
}
