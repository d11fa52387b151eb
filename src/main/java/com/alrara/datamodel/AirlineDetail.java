/*
 * Holds one airline's code, name, logo URL and baggage text plus a display color that the
 * constructor resolves once from a color string, so readers get an int color. No setters exist, so
 * nothing changes after construction.
 */
package com.alrara.datamodel;

import android.graphics.Color;

import com.alrara.system.L;

public class AirlineDetail {
    private static final String TAG = "AirlineDetail";

    private String code;
    private String name;
    private String logoUrl;
    private String baggage;
    private int color;

    /**
     * Private, so every instance is built by the public constructor, which always sets a color.
     */
    private AirlineDetail() {
    }

    public AirlineDetail(String code, String name, String logoUrl, String baggage, String colorCode) {
        this.code = code;
        this.name = name;
        this.logoUrl = logoUrl;
        this.baggage = baggage;
        // A null or unparseable color string falls back to black; for example "#FF0000" parses to
        // opaque red.
        if (colorCode != null) {
            try {
                this.color = Color.parseColor(colorCode);
            } catch (IllegalArgumentException exception) {
                L.w(TAG,"Cannot parse color "+colorCode+" at airline "+code+" ("+name+")",exception);
                this.color = Color.BLACK;
            }
        } else {
            L.w(TAG,"Missing color for airline "+code+" ("+name+")");
            this.color = Color.BLACK;
        }
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getBaggage() {
        return baggage;
    }

    public int getColor() {
        return color;
    }

}
