/*
 * Holds a public, mutable list of RelatedCamera items that starts empty.
 */
package alarmfilter;

import app.model.RelatedCamera;

import java.util.ArrayList;
import java.util.List;

public class FilterItemList {
    public List<RelatedCamera> items = new ArrayList<>();
}
