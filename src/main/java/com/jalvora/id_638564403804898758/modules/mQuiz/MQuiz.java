/*
 * Runs a quiz with one question per screen inside a vertical list that scrolls. onCreateView
 * builds the ScrollView and its content list once and reuses them on later calls. onRedrawView
 * reads the title and questions, resets the position and score, and calls showCurrent. showCurrent
 * rebuilds the list for the question at current, or shows the score once current has passed the
 * last question. Each answer's click handler advances current after a delay and calls showCurrent
 * again, so current, score and answered are the state these steps share.
 */
package com.jalvora.id_638564403804898758.modules.mQuiz;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.jalvora.id_638564403804898758.application.util.APSModuleClasses;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.modules.MainFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quiz module: the questions of classes.settings[0], one a screen. A tapped answer turns green
 * when correct and red when not, then the next question follows; the last screen shows the score.
 */
public class MQuiz extends MainFragment {

    /**
     * Fixed answer backgrounds that do not come from the design colours: green marks a correct tap
     * and red marks a wrong one.
     */
    private static final int COLOR_RIGHT = Color.parseColor("#4CAF50");
    private static final int COLOR_WRONG = Color.parseColor("#F44336");
    /**
     * How long the marked answer stays before the next screen.
     */
    private static final int NEXT_DELAY_MS = 1000;

    /**
     * Built on the first onCreateView and kept after that. llContent is the ScrollView's only
     * child, and showCurrent clears and refills it.
     */
    ScrollView scrollView;
    LinearLayout llContent;
    JsonHelper.Content designHelper;

    /**
     * These defaults let showCurrent run without quiz data. With the empty array, current >=
     * length is true at once, so the screen shows the title and "0 / 0".
     */
    String title = "";
    JSONArray questions = new JSONArray();
    /**
     * Index into questions of the screen on display. It equals questions.length() on the score
     * screen.
     */
    int current;
    /**
     * Number of correct answers, counted once per screen.
     */
    int score;
    /**
     * The first tap on a screen sets this and showCurrent clears it, so each screen adds at most 1
     * to score.
     */
    boolean answered;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every call, unlike the views, so the design helper is fetched again each time.
        designHelper = getLayoutHelper().getContent();

        // The views are built on the first call only. When the instance is retained, later calls
        // reach the else branch with the same views.
        if (scrollView == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            scrollView = new ScrollView(getActivity());
            scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Stretches llContent to at least the height of the viewport, so short content still
            // fills the screen.
            scrollView.setFillViewport(true);
            scrollView.setBackgroundColor(Color.parseColor(designHelper.getColors().getForeground()));

            llContent = new LinearLayout(getActivity());
            llContent.setOrientation(LinearLayout.VERTICAL);
            llContent.setGravity(Gravity.CENTER_HORIZONTAL);
            llContent.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = Units.dpToPx(getActivity(), 20);
            llContent.setPadding(padding, padding, padding, padding);
            scrollView.addView(llContent);
        } else {
            // A kept view may still be attached to the previous container. It is detached first,
            // because a view that has a parent cannot be added to a new one.
            ViewGroup parent = (ViewGroup) scrollView.getParent();
            if (parent != null) {
                parent.removeView(scrollView);
            }
        }

        super.onCreateView(inflater, container, savedInstanceState);
        return scrollView;
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        if (moduleData == null) return;
        try {
            // Only the first settings object is read. If settings, its first object or its
            // questions array is missing, a JSONException leaves questions at its previous value
            // (title is set before questions is read).
            JSONObject quiz = moduleData.getModuleClasses().getJSONArray("settings").getJSONObject(0);
            title = quiz.optString("title");
            questions = quiz.getJSONArray("questions");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Every redraw restarts the quiz at the first question with a score of 0.
        current = 0;
        score = 0;
        showCurrent();
        setScreenShotReady();
    }

    /**
     * Shows the current question, or the score once all are answered.
     */
    private void showCurrent() {
        // The whole screen is rebuilt, so the buttons and listeners of the previous question are
        // dropped.
        llContent.removeAllViews();
        answered = false;
        addText(title, designHelper.getFonts().getTitle(), designHelper.getColors().getTitle());

        // Example: with 3 questions, current becomes 3 after the third answer, and this branch
        // shows the title and a score such as "2 / 3".
        if (current >= questions.length()) {
            addText(score + " / " + questions.length(), designHelper.getFonts().getTitle(), designHelper.getColors().getText());
            return;
        }

        JSONObject question = questions.optJSONObject(current);
        addText(question.optString("question"), designHelper.getFonts().getText(), designHelper.getColors().getText());

        JSONArray answers = question.optJSONArray("answers");
        // A missing answers array is treated like an empty one, and the question is shown with no
        // buttons.
        for (int i = 0; answers != null && i < answers.length(); i++) {
            final JSONObject answer = answers.optJSONObject(i);
            final CustomTextView button = new CustomTextView(llContent.getContext());
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The 8 dp margin is reused as padding: 8 dp at the sides and 16 dp at the top and
            // bottom.
            int margin = Units.dpToPx(llContent.getContext(), 8);
            buttonParams.setMargins(0, margin, 0, 0);
            button.setLayoutParams(buttonParams);
            button.setPadding(margin, margin * 2, margin, margin * 2);
            button.setGravity(Gravity.CENTER);
            button.setFontStyle(designHelper.getFonts().getButton().getName());
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getFonts().getButton().getSize());
            button.setBackgroundColor(Color.parseColor(designHelper.getColors().getButton_background()));
            button.setTextColor(Color.parseColor(designHelper.getColors().getButton_text()));
            button.setText(answer.optString("text"));
            // The listener captures this row's answer and button through the final locals, so each
            // button marks itself.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only the first tap on a screen counts.
                    if (answered) return;
                    answered = true;
                    // optBoolean gives false when "correct" is missing, so such an answer counts
                    // as wrong.
                    boolean correct = answer.optBoolean("correct");
                    if (correct) score++;
                    button.setBackgroundColor(correct ? COLOR_RIGHT : COLOR_WRONG);
                    // Posted on llContent so the coloured button stays visible for NEXT_DELAY_MS
                    // before the runnable advances current and rebuilds the screen. answered stays
                    // true until showCurrent resets it, which also covers taps made during the
                    // delay.
                    llContent.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            current++;
                            showCurrent();
                        }
                    }, NEXT_DELAY_MS);
                }
            });
            llContent.addView(button);
        }
    }

    /**
     * Appends a centred, full-width text line with 10 dp of padding above and below. color must be
     * a string Color.parseColor accepts, such as "#RRGGBB".
     */
    private void addText(String text, JsonHelper.FontProperties font, String color) {
        CustomTextView textView = new CustomTextView(llContent.getContext());
        textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int padding = Units.dpToPx(llContent.getContext(), 10);
        textView.setPadding(0, padding, 0, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setFontStyle(font.getName());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, font.getSize());
        textView.setTextColor(Color.parseColor(color));
        textView.setText(text);
        llContent.addView(textView);
    }
}
