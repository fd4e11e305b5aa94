package com.galridex.reader.entities;

import java.io.Serializable;

/** One choice of the player's option lists: a caption (languageKey = its file URL) or a quality (its label, and URL when it has one). */
public class FiltersEntity implements Serializable {
    private String languageKey = "";
    private String label;
    private boolean checked;

    public String getLanguageKey() { return languageKey; }
    public void setLanguageKey(String languageKey) { this.languageKey = languageKey; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public boolean isChecked() { return checked; }
    public void setChecked(boolean checked) { this.checked = checked; }
}
