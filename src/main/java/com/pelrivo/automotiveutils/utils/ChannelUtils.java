/*
 * Filters and searches lists of Channel objects. filterVisible drops group entries. findBestMatch
 * scores each channel against a whitespace-split query, combining word and prefix hits on title
 * and subtitle with a title-similarity term, then returns the top scorer or null.
 */
package com.pelrivo.automotiveutils.utils;

import app.model.Channel;
import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ChannelUtils {

    /**
     * Returns a new list of the non-group channels in their original order, and does not modify
     * the input. Null or empty input yields an empty list rather than null.
     */
    public static List<Channel> filterVisible(List<Channel> channels){
        if(channels == null || channels.isEmpty()){
            return new ArrayList<>();
        }
        List<Channel> visibleItems = new ArrayList<>();
        for(Channel channel : channels){
            if(!channel.isGroup){
                visibleItems.add(channel);
            }
        }
        return visibleItems;
    }

    /**
     * Find the best channel among the list which matches the name
     * @param channels the channels to search
     * @param query the search query
     */
    public static Channel findBestMatch(List<Channel> channels, String query) {
        if(channels == null || channels.isEmpty()){
            return null;
        }
        // An empty query has nothing to score against, so the first channel is returned without
        // scoring.
        if(StringUtils.isEmpty(query)) {
            return channels.get(0);
        }
        String _query = query.trim().toLowerCase();
        List<Integer> matchCount = new ArrayList<>();
        for (Channel channel : channels){
            int matchScore = 0;
            String title = channel.title.trim().toLowerCase();
            // A null subtitle is scored as an empty string.
            String subtitle = channel.subtitle != null ? channel.subtitle.trim().toLowerCase() : "";

            // A query such as "rock fm" becomes the parts "rock" and "fm", and each part is tested
            // separately.
            String[] _searchParams = _query.split("\\s+");
            // Word matches and prefix matches earn a point each, on both title and subtitle, so
            // this part of the score ranges from 0 to 4.
            if(StringUtils.matchesAnyWord(title, _searchParams)){
                matchScore++;
            }
            if(StringUtils.startsWithAnyWord(title, _searchParams)){
                matchScore++;
            }

            if(!channels.isEmpty() && StringUtils.matchesAnyWord(subtitle, _searchParams)){
                matchScore++;
            }
            if(!channels.isEmpty() && StringUtils.startsWithAnyWord(subtitle, _searchParams)){
                matchScore++;
            }

            // For title "rock fm" and query part "rock", the common prefix is 4, taking off 7 - 4 = 3
            // and adding 4 for each match countMatches reports.
            int searchSpace = 0;
            for (String _queryPart : _searchParams) {
                String _longest = title.length() >= _queryPart.length() ? title : _queryPart;
                String _shortest = title.length() < _queryPart.length() ? title : _queryPart;
                searchSpace -= (_longest.length() - StringUtils.commonPrefixLength(_longest, _shortest)) - (StringUtils.countMatches(_longest, _shortest) * _shortest.length());
            }
            matchCount.add(matchScore + searchSpace);
        }
        // indexOf returns the first position holding the highest score, so ties go to the channel
        // earliest in the list. A best score of 0 or below counts as no acceptable match and
        // yields null.
        int index = matchCount.indexOf(Collections.max(matchCount));
        return index < 0 || Collections.max(matchCount) <= 0 ? null : channels.get(index);
    }
}
