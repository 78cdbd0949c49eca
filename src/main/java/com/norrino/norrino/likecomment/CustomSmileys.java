/*
 * Turns text shortcuts such as ":)" or "(shark)" into inline images. One shared instance is built
 * on the first getInstance call. It fills a map from literal patterns to drawables sized at their
 * intrinsic bounds. getSmiledText wraps the input in a new Spannable, and addSmiles scans it once
 * per pattern, putting an ImageSpan over each match. Patterns run in HashMap order, which is not
 * fixed, so where two matches overlap the result can depend on that order.
 */
package com.norrino.norrino.likecomment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.norrino.norrino.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomSmileys {

    /**
     * Shared instance created lazily by getInstance; the Context given on later calls is ignored.
     */
    private static CustomSmileys mInstance;
    private Context mContext;

    /**
     * Maps each smiley text pattern to the drawable that replaces it.
     */
    private final Map<Pattern, Drawable> emoticons = new HashMap<Pattern, Drawable>();

    public CustomSmileys(Context ctx) {
        // Keeps the application context rather than the caller's, because the instance lives on in
        // a static field.
        mContext = ctx.getApplicationContext();
        loadSmileys();
    }

    public static CustomSmileys getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new CustomSmileys(ctx);
        }

        return mInstance;
    }

    private Drawable getDrawable(int id) {
        return mContext.getResources().getDrawable(id);
    }

    /**
     * Registers every smiley shortcut with its drawable.
     */
    private void loadSmileys() {
        // Shortcuts match as plain substrings with no word boundaries, so "lol" inside "lollipop"
        // is also replaced by an image.
        addPattern(emoticons, ":)", R.drawable.ic_happy_small);
        addPattern(emoticons, ":(", R.drawable.ic_sad_small);
        addPattern(emoticons, ";)", R.drawable.ic_wink_small);
        addPattern(emoticons, ":D", R.drawable.ic_smile_small);
        addPattern(emoticons, "rofl", R.drawable.ic_rofl_small);
        addPattern(emoticons, "(dir)", R.drawable.ic_question_mark_small);
        addPattern(emoticons, ":P", R.drawable.ic_tougout_small);
        addPattern(emoticons, "(wtf)", R.drawable.ic_wtf_small);
        addPattern(emoticons, "lol", R.drawable.ic_lol_small);
        addPattern(emoticons, "(sun)", R.drawable.ic_sun_small);
        addPattern(emoticons, "(lightning)", R.drawable.ic_cloud_with_lighting_small);
        addPattern(emoticons, "(raining)", R.drawable.ic_raining_small);
        addPattern(emoticons, "(fark)", R.drawable.ic_offensive_language_small);
        addPattern(emoticons, "(:l)", R.drawable.ic_blank_face_small);
        addPattern(emoticons, "(pfft)", R.drawable.ic_pfft_small);
        addPattern(emoticons, "(y)", R.drawable.ic_thumbs_up_small);
        addPattern(emoticons, "(n)", R.drawable.ic_thumbs_down_small);
        addPattern(emoticons, "(snorkel)", R.drawable.ic_snorkel_small);
        addPattern(emoticons, "(squid)", R.drawable.ic_squid_small);
        addPattern(emoticons, "(shark)", R.drawable.ic_shark_small);
        addPattern(emoticons, "(puffer)", R.drawable.ic_puffer_fish_small);
        addPattern(emoticons, "(octopus)", R.drawable.ic_octopus_small);
        addPattern(emoticons, "(prawn)", R.drawable.ic_prawn_small);
        addPattern(emoticons, "(abalone)", R.drawable.ic_abalone_small);
        addPattern(emoticons, "(crayfish)", R.drawable.ic_crayfish_small);
        addPattern(emoticons, "(mako)", R.drawable.ic_shaark_small);
        addPattern(emoticons, "(cod)", R.drawable.ic_snapper_small);
        addPattern(emoticons, "(catfish)", R.drawable.ic_flat_head_fish_small);
        addPattern(emoticons, "(crab)", R.drawable.ic_crab_small);
        addPattern(emoticons, "(fish)", R.drawable.ic_fish_small);
        addPattern(emoticons, "(marlin)", R.drawable.ic_marlin_small);
        addPattern(emoticons, "(eagleray)", R.drawable.ic_eagleray_small);
        addPattern(emoticons, "(stingray)", R.drawable.ic_stingray_small);
        addPattern(emoticons, "(pflag)", R.drawable.ic_pirate_flag_small);
        addPattern(emoticons, "(shell)", R.drawable.ic_scalope_small);
        addPattern(emoticons, "(flippers)", R.drawable.ic_flippers_small);
        addPattern(emoticons, "(beer)", R.drawable.ic_beer_small);
        addPattern(emoticons, "(cool)", R.drawable.ic_cool_small);
        addPattern(emoticons, "(devil)", R.drawable.ic_devil_small);
        addPattern(emoticons, "(gummy)", R.drawable.ic_gummy_shark_small);
        addPattern(emoticons, "(norrino)", R.drawable.ic_norrino_small);

        addPattern(emoticons, "(banjo)", R.drawable.ic_banjo_shark_small);
        addPattern(emoticons, "(quote)", R.drawable.quote_start);
        addPattern(emoticons, "(bquote)", R.drawable.quote_end);
    }

    /**
     * Adds the specified smile to the given map.
     * @param map where to add
     * @param smile the String of the Smile to add
     * @param resource the drawable resource id corresponding to the smile
     */
    private void addPattern(Map<Pattern, Drawable> map, String smile, int resource) {
        Drawable d = getDrawable(resource);
        // ImageSpan draws using the drawable's bounds, so without this the images would have zero
        // size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Pattern.quote makes brackets literal, so "(y)" matches those three characters instead of
        // acting as a regex group.
        map.put(Pattern.compile(Pattern.quote(smile)), d);
    }

    /**
     * Adds the smiles contained in the given text to the parsable element.
     * @param spannable The parsable element that contains the text to parse.
     * @return true if at least one smiley span was set
     */
    public boolean addSmiles(Spannable spannable) {
        boolean hasChanges = false;
        // For every pattern, every match is considered; matches of one pattern do not overlap each
        // other because find resumes after the previous match.
        for (Map.Entry<Pattern, Drawable> entry : emoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // Checks image spans touching the match. Spans lying wholly inside it are removed
                // so the new image replaces them. If any span reaches outside, the match is
                // skipped. Example: an existing span at 2–3 is removed for a match at 0–5, but a
                // span at 0–5 blocks a match at 2–4.
                for (ImageSpan span : spannable.getSpans(matcher.start(),
                        matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    // Flag 0 is ImageSpan.ALIGN_BOTTOM. Exclusive edges keep text typed next to
                    // the shortcut from joining the image span.
                    spannable.setSpan(new ImageSpan(entry.getValue(), 0),
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChanges;
    }

    /**
     * The original string with all its smiles replaces with the smiley images.
     * @param text The string to parse.
     * @return the same element with the span smiles inside if any
     */
    public Spannable getSmiledText(CharSequence text) {
        // Spans go on a new Spannable built from the text, and that object is what the caller
        // receives.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        addSmiles(spannable);
        return spannable;
    }

}
