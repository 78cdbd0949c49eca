package com.norrino.norrino.parser;

import java.util.ArrayList;

/**
 * this class is used as the bean for storing the tags needed to parse the json
 * 
 */
public class JsonTag {

    public ArrayList<String>     stringTags;
    public ArrayList<CustomTag>  customTags;

    public JsonTag(ArrayList<String> stringTags, ArrayList<CustomTag> customTags)
    {
        this.stringTags = stringTags;
        this.customTags = customTags;
    }
}
