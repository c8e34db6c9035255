/*
 * Turns emoticon text codes into inline images. On first use it reads the code strings from a
 * resource array and pairs each one with the icon at the same index in DEFAULT_SMILEY_ICONS. It
 * then compiles one regular expression that matches any code. addSmileySpans uses that pattern to
 * place an ImageSpan over each match.
 */
package com.lenovo.weibo.utility;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.lenovo.lewea.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {

    public static final int DEFAULT_SMILEY_TEXTS = R.array.default_smiley_texts;

    public static final int[] DEFAULT_SMILEY_ICONS = { R.drawable.face217, R.drawable.face218,
            R.drawable.face219, R.drawable.face220, R.drawable.face221, R.drawable.face222,
            R.drawable.face223, R.drawable.face224, R.drawable.face225, R.drawable.face226,
            R.drawable.face227, R.drawable.face228, R.drawable.face229, R.drawable.face94,
            R.drawable.face231, R.drawable.face25, R.drawable.face233, R.drawable.face234,
            R.drawable.face17, R.drawable.face7, R.drawable.face198, R.drawable.face238,
            R.drawable.face239, R.drawable.face13, R.drawable.face208, R.drawable.face242,
            R.drawable.face120, R.drawable.face201, R.drawable.face202, R.drawable.face196,
            R.drawable.face247, R.drawable.face248, R.drawable.face6, R.drawable.face182,
            R.drawable.face251, R.drawable.face252, R.drawable.face253, R.drawable.face254,
            R.drawable.face255, R.drawable.face180, R.drawable.face257, R.drawable.face258,
            R.drawable.face259, R.drawable.face260, R.drawable.face261, R.drawable.face194,
            R.drawable.face263, R.drawable.face264, R.drawable.face265, R.drawable.face266,
            R.drawable.face205, R.drawable.face268, R.drawable.face191, R.drawable.face270,

            R.drawable.face271, R.drawable.face100, R.drawable.face273, R.drawable.face274,
            R.drawable.face102, R.drawable.face106, R.drawable.face277, R.drawable.face278,
            R.drawable.face279, R.drawable.face280, R.drawable.face281, R.drawable.face74,
            R.drawable.face90, R.drawable.face4, R.drawable.face285, R.drawable.face3,
            R.drawable.face287, R.drawable.face288, R.drawable.face18, R.drawable.face290,

            R.drawable.geili_thumb, R.drawable.horse2_thumb, R.drawable.hufen_thumb,
            R.drawable.kawayi_thumb, R.drawable.panda_thumb, R.drawable.face121,
            R.drawable.rabbit_thumb, };

    private static SmileyParser sInstance = null;

    private final Context mContext;

    private final String[] mSmileyTexts;

    private final Pattern mPattern;

    private final HashMap<String, Integer> mSmileyToRes;

    /**
     * Creates the instance on the first call and keeps the first caller's context; contexts passed
     * later are ignored.
     */
    public static SmileyParser getInstance(Context context) {
        if (sInstance == null) {
            init(context);
        }
        return sInstance;
    }

    private static void init(Context context) {
        sInstance = new SmileyParser(context);
    }

    private SmileyParser(Context context) {
        mContext = context;
        mSmileyTexts = mContext.getResources().getStringArray(DEFAULT_SMILEY_TEXTS);
        mSmileyToRes = buildSmileyToRes();
        mPattern = buildPattern();
    }

    private HashMap<String, Integer> buildSmileyToRes() {
        // Codes and icons are paired by position, so both arrays must have the same length, and a
        // mismatch fails at construction. If a code appears twice, the later icon wins in the map.
        if (DEFAULT_SMILEY_ICONS.length != mSmileyTexts.length) {
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(mSmileyTexts.length);
        for (int i = 0; i < mSmileyTexts.length; i++) {
            smileyToRes.put(mSmileyTexts[i], DEFAULT_SMILEY_ICONS[i]);
        }

        return smileyToRes;
    }

    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(mSmileyTexts.length * 3);
        patternString.append('(');
        for (String s : mSmileyTexts) {
            // Quoting makes characters such as brackets match literally; codes [x] and [y] give
            // (\Q[x]\E|\Q[y]\E).
            patternString.append(Pattern.quote(s));
            patternString.append('|');
        }
        // Replaces the trailing separator with the closing parenthesis. The text array is never
        // empty here, because the length check against the non-empty icon array runs first.
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        // Alternatives are tried in array order, so when one code is a prefix of another at the
        // same position, the one earlier in the array is matched.
        return Pattern.compile(patternString.toString());
    }

    public CharSequence addSmileySpans(CharSequence text) {
        // The original characters stay in the result, and each span draws its icon in place of the
        // matched code.
        SpannableStringBuilder builder = new SpannableStringBuilder(text);

        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            String matcherText = matcher.group();
            // Every match is one of the codes the map was built from, so the lookup always finds
            // an icon.
            int resId = mSmileyToRes.get(matcherText);
            builder.setSpan(new ImageSpan(mContext, resId), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
