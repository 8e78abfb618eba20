// Stand-in for the TFLite kana ranker: its model files can't be had here, so it ranks no
// candidate for any image.
package com.bradedex.xz_cidao.module.JpKanaClassifier.classifier;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CandidateRanker {

    public static CandidateRanker create(Context context, String labelsFile, String modelFile, int topK) throws IOException {
        return new CandidateRanker();
    }

    public List<Candidate> recognize(Bitmap bitmap) {
        return new ArrayList<>();
    }

    public static class Candidate {

        private final String label;
        private final Float score;

        public Candidate(String label, Float score) {
            this.label = label;
            this.score = score;
        }

        public String getLabel() {
            return label;
        }

        public Float getScore() {
            return score;
        }
    }
}
