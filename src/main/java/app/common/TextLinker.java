/*
 * Turns matches of registered regular expressions into clickable, optionally styled spans. Rules
 * are collected in order through the chaining addLink methods. linkify copies the text and, rule
 * by rule, attaches a LinkSpan over every match. linkifyView installs the result in a TextView
 * with LinkMovementMethod so taps reach the spans. A tapped span reads its own range back from the
 * view and hands the matched text to its rule's listener.
 */
package app.common;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextLinker {

    ArrayList<LinkRule> links;

    public TextLinker() {
        links = new ArrayList<>();
    }

    public abstract static class LinkStyle {
        public int colorValue;

        public LinkStyle(int color) {
            this.colorValue = color;
        }

        abstract void applyStyle(TextPaint ds);
    }

    public class LinkRule {
        public Pattern pattern;
        public LinkStyle style;
        public LinkClickListener listener;

        public LinkRule(Pattern p, LinkStyle s, LinkClickListener l) {
            pattern = p;
            style = s;
            listener = l;
        }
    }

    public TextLinker addColoredLink(Pattern pattern, int color, LinkClickListener listener) {
        addLink(pattern, new LinkStyle(color) {

            @Override
            public void applyStyle(TextPaint ds) {
                ds.linkColor = colorValue;
            }
        }, listener);
        return this;
    }

    public TextLinker addLink(Pattern pattern, LinkStyle style, LinkClickListener listener) {
        links.add(new LinkRule(pattern, style, listener));
        return this;
    }

    // Create a span string
    public SpannableStringBuilder linkify(CharSequence t) {
        CharSequence text = t;
        SpannableStringBuilder s = new SpannableStringBuilder(text);
        for (LinkRule rule : links) {
            Matcher m = rule.pattern.matcher(s);
            // Spans only add markup, so each rule matches the same characters whatever earlier
            // rules did, and overlapping matches from two rules both get spans.
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                LinkSpan l = new LinkSpan(rule);
                s.setSpan(l, start, end, 0);
            }

        }
        return s;
    }

    public void linkifyView(TextView tv) {
        tv.setText(linkify(tv.getText()));
        // Without this movement method, taps would not call ClickableSpan.onClick.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public class LinkSpan extends ClickableSpan {
        LinkRule rule;

        public LinkSpan(LinkRule rule) {
            this.rule = rule;
        }

        @Override
        public void onClick(View tv) {
            if (rule.listener != null) {
                // The range is read back rather than stored: for pattern @\w+ on "hi @bob" the
                // span covers 3 to 7 and the listener gets "@bob".
                Spanned s = (Spanned) ((TextView) tv).getText();
                int start = s.getSpanStart(this);
                int end = s.getSpanEnd(this);
                CharSequence str = s.subSequence(start, end);
                rule.listener.onLinkClick(str.toString());
            }
            tv.invalidate();

        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The style runs first so the linkColor it sets is the one super then applies as the
            // text color.
            if (rule.style != null) rule.style.applyStyle(ds);
            super.updateDrawState(ds);
        }

    }

    public interface LinkClickListener {
        void onLinkClick(String match);
    }
}
