package analytics;

import java.util.ArrayList;

/** The video package picked for a package payment: its topic and the lessons it serves. */
public class PackageSelection {

    private static PackageSelection instance;

    private int topicId;
    private final ArrayList<Integer> lessonIds = new ArrayList<>();

    public static synchronized PackageSelection getInstance() {
        if (instance == null) {
            instance = new PackageSelection();
        }
        return instance;
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public ArrayList<Integer> getLessonIds() {
        return lessonIds;
    }
}
