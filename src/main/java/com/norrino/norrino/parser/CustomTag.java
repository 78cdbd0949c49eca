package com.norrino.norrino.parser;

import java.util.ArrayList;

/**
 * Intermediate class used for specific Tags of incoming json string.
 */
public class CustomTag {
    public String tag;
    public ArrayList<String> subTags;

    public CustomTag(String tag, ArrayList<String> subTags) {
        this.tag = tag;
        this.subTags = subTags;
    }
}
