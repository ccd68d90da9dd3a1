package com.Zalvolio.Classes;

/**
 * Simple POJO for adding Emoticons to emoticons popup.
 */
public class Emoticons {
    public int ResourceID;
    public String EmoticonSymbol;

    /**
     * Pairs a resource id with its emoticon symbol; both fields stay public.
     */
    public Emoticons(int ResourceID, String EmoticonSymbol){
        this.EmoticonSymbol = EmoticonSymbol;
        this.ResourceID = ResourceID;
    }
}
