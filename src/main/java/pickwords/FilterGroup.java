package pickwords;

import java.util.List;

/** A left-hand group of the word-pick filter and its right-hand items. */
public class FilterGroup {
    public String title;
    public List<String> children;
}
