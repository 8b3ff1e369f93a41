/*
 * Highlights @mentions of teams and of the current user inside a SpannableStringBuilder. Team
 * names are kept in a static cache that a lazily created TeamDirectory fills on subscription and
 * then keeps current through its listener. Each highlight call reads a snapshot of that cache,
 * adds the user's own name, and spans every case-insensitive occurrence in place. clearCache
 * empties the cache and drops the directory, so the next call subscribes again.
 */
package app.util;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;

import app.binder.model.TeamGroup;
import app.branding.BrandingManager;
import app.callback.Callback;
import app.callback.TeamDirectory;
import app.callback.TeamProvider;
import app.callback.ProfileInteractorImpl;
import core.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionHighlighter {

    /**
     * Maps a team id to "@" followed by the team name.
     */
    private static HashMap<String, String> mentionNames = new HashMap<>();

    private static TeamDirectory sTeamDirectory;

    public static SpannableStringBuilder highlightMentions(
            SpannableStringBuilder ssb, TextStyle ts) {
        // The cache is filled by one subscription, made again after clearCache. Calls made before
        // onCompleted arrives highlight only the user's own name.
        if (sTeamDirectory == null) {
            final TeamDirectory teamDirectory = new TeamDirectory();
            sTeamDirectory = teamDirectory;
            teamDirectory.setListener(new TeamProvider.TeamListener() {
                @Override
                public void onTeamsDeleted(Collection<TeamGroup> teamGroups) {
                    // Callbacks from a directory that clearCache replaced or released are ignored,
                    // so they cannot refill the new cache.
                    if (teamDirectory != sTeamDirectory) return;
                    for (TeamGroup u : teamGroups) {
                        mentionNames.remove(u.getId());
                    }
                }

                @Override
                public void onTeamsAdded(Collection<TeamGroup> teamGroups) {
                    if (teamDirectory != sTeamDirectory) return;
                    for (TeamGroup u : teamGroups) {
                        mentionNames.put(u.getId(), "@" + u.getName());
                    }
                }

                @Override
                public void onTeamsUpdated(Collection<TeamGroup> teamGroups) {
                    if (teamDirectory != sTeamDirectory) return;
                    for (TeamGroup u : teamGroups) {
                        // Only teams already in the cache are renamed. An update for an unknown
                        // team adds nothing.
                        if (mentionNames.keySet().contains(u.getId())) {
                            mentionNames.remove(u.getId());
                            mentionNames.put(u.getId(), "@" + u.getName());
                        }
                    }
                }
            });

            teamDirectory.subscribeTeams(new Callback<Collection<TeamGroup>>() {
                @Override
                public void onCompleted(Collection<TeamGroup> orgInfos) {
                    if (orgInfos != null && teamDirectory == sTeamDirectory) {
                        for (TeamGroup u : orgInfos) {
                            mentionNames.put(u.getId(), "@" + u.getName());
                        }
                    }
                }

                @Override
                public void onError(int error, String errorMsg) {
                }
            });
        }
        // Works on a copy of the names, so cache changes during this pass do not affect it.
        return applySpans(ssb, ts, new ArrayList<>(mentionNames.values()));
    }

    private static SpannableStringBuilder applySpans(SpannableStringBuilder ssb,
            TextStyle ts,
            List<String> set) {

        UserBase userBase = ProfileInteractorImpl.getInstance().getBinderInfo();

        List<String> newSet = new ArrayList<>(set);
        // The current user's name is matched on every call, even when the cache is empty.
        String myName = "@" + userBase.getName(); // check my name too.
        newSet.add(myName);

        for (String name : newSet) {
            String s = ssb.toString();

            List<Integer> indexesStart = new ArrayList<>();
            List<Integer> indexesEnd = new ArrayList<>();
            // Pattern.quote makes the name match literally, ignoring case. For example, "@Sales"
            // in "hi @sales and @SALES" matches 3 to 9 and 14 to 20.
            Pattern pattern = Pattern.compile(Pattern.quote(name), Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(s);
            int count = 0;
            while (matcher.find()) {
                indexesStart.add(matcher.start());
                indexesEnd.add(matcher.end());
                count++;
            }

            // Every match is spanned. BRANDING_BACKGROUND adds a branding background with white
            // text, BOLD adds a bold medium sans-serif typeface, and any other style adds nothing.
            // Spans leave the text unchanged, so each name's offsets stay valid.
            for (int i = 0; i < count; ++i) {
                if (ts == TextStyle.BRANDING_BACKGROUND) {
                    ssb.setSpan(new BackgroundColorSpan(BrandingManager.getInstance().getBrandingColor2()),
                            indexesStart.get(i), indexesEnd.get(i),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.setSpan(new ForegroundColorSpan(AppContext.getColor(R.color.white)),
                            indexesStart.get(i), indexesEnd.get(i),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (ts == TextStyle.BOLD) {
                    ssb.setSpan(new CustomTypefaceSpan(Typeface.create("sans-serif-medium", Typeface.BOLD)),
                            indexesStart.get(i), indexesEnd.get(i),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        }
        // Returns the same builder that was passed in, now carrying the spans.
        return ssb;
    }

    public static void clearCache() {
        // The old subscription is released; the next highlightMentions call subscribes again.
        mentionNames.clear();
        if (sTeamDirectory != null) {
            sTeamDirectory.cleanup();
        }
        sTeamDirectory = null;
    }
}
