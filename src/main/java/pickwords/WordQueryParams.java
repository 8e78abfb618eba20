package pickwords;

/** The word-pick filter's current choice, set by the filter and shown by the pick screen. */
public class WordQueryParams {

    private static WordQueryParams instance;

    public String leftName = "";
    public String rightName = "";
    public int groupType;
    public String displayText = "";

    public static synchronized WordQueryParams getInstance() {
        if (instance == null) {
            instance = new WordQueryParams();
        }
        return instance;
    }

    public void clear() {
        leftName = "";
        rightName = "";
        groupType = 0;
        displayText = "";
    }
}
