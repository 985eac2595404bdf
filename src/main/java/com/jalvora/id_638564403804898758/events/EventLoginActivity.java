/*
 * Builds a password screen entirely in code: a scrolling vertical stack of header image, title,
 * body text, password field, and a login button sharing a frame with a spinner. Texts and the
 * header image come from the login section of the app's JSON helper. Every color, font name and
 * size comes from the design helper, so each color string there must be parseable by
 * Color.parseColor. The keyboard action key and the button both route to doLogin, which either
 * warns about an empty password or swaps the button for the spinner. With the do_screenshots
 * extra, the empty check is skipped and doLogin runs on every resume.
 */
package com.jalvora.id_638564403804898758.events;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvora.id_638564403804898758.ApplicationSpottr;
import com.jalvora.id_638564403804898758.MainActivity;
import com.jalvora.id_638564403804898758.R;
import com.jalvora.id_638564403804898758.application.util.APSImageView;
import com.jalvora.id_638564403804898758.application.util.JsonHelper;
import com.jalvora.id_638564403804898758.application.util.Units;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_638564403804898758.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_638564403804898758.font.CustomTextView;
import com.jalvora.id_638564403804898758.graphics.LoadingView;
import com.pnikosis.materialishprogress.ProgressWheel;

public class EventLoginActivity extends AppCompatActivity {
    /**
     * Read from the "dl_url" intent extra; null when the extra is absent.
     */
    private String appId;
    /**
     * When true, login is triggered automatically from onResume and the empty-password check is
     * bypassed.
     */
    private boolean doScreenshots = false;
    private String password;

    /**
     * Like password, only read from the intent in screenshot mode, so it stays null otherwise.
     */
    private String fromNotificationModId;

    ApplicationSpottr applicationContext;
    ProgressWheel progressBarLoading;
    Button loginButton;
    EditText editTextPassword;

    JsonHelper.Login jsonHelperLogin;
    JsonHelper.DesignHelper designHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationContext = ((ApplicationSpottr) getApplicationContext());
        // Both helpers are fetched from the application object before getLoginView runs, because
        // building the view reads them.
        jsonHelperLogin = applicationContext.getHelper().getLogin();
        designHelper = applicationContext.getDesignHelper();

        appId = getIntent().getStringExtra("dl_url");
        doScreenshots = getIntent().getBooleanExtra("do_screenshots", false);

        if (doScreenshots) {
            password = getIntent().getStringExtra("password");
            fromNotificationModId = getIntent().getStringExtra("from_notification");
        }


        View loginView = getLoginView();
        setContentView(loginView);


    }

    /**
     * Creates views first, then applies design values, then assembles the hierarchy. The password
     * field and button are kept in fields so doLogin can read and toggle them.
     */
    private View getLoginView() {
        int margin = Units.dpToPx(this, 10);
        ScrollView scrollView = new ScrollView(this);
        scrollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Stretches the content to at least the screen height, so the background color set on
        // llBase fills the viewport even when the content is short.
        scrollView.setFillViewport(true);

        LinearLayout llBase = new LinearLayout(this);
        ViewGroup.LayoutParams layoutParamsBase = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llBase.setOrientation(LinearLayout.VERTICAL);
        llBase.setLayoutParams(layoutParamsBase);
        int padding = Units.dpToPx(this, 12);
        llBase.setPadding(padding, padding, padding, padding);


        APSImageView headerView = new APSImageView(this);
        LinearLayout.LayoutParams layoutImgView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutImgView.setMargins(0, margin, 0, margin);
        headerView.setLayoutParams(layoutImgView);
        headerView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        CustomTextView customTextViewTitle = new CustomTextView(this);
        LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParamsTitle.setMargins(0, margin, 0, margin);
        customTextViewTitle.setLayoutParams(layoutParamsTitle);

        CustomTextView customTextViewText = new CustomTextView(this);
        // Reuses the title's LayoutParams instance, so changing the title's margins also changes
        // the body text's margins.
        customTextViewText.setLayoutParams(layoutParamsTitle);

        editTextPassword = new EditText(this);
        LinearLayout.LayoutParams editTextLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        editTextLayoutParams.setMargins(0, margin, 0, margin);
        editTextPassword.setLayoutParams(editTextLayoutParams);
        editTextPassword.setSingleLine();
        // The enter key on the password field is one of the two entry points to doLogin.
        editTextPassword.setOnEditorActionListener(onEditorActionListener);

        FrameLayout flButton = new FrameLayout(this);
        LinearLayout.LayoutParams flButtonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Places the button frame at the end side of the row instead of stretching it across the
        // width.
        flButtonParams.gravity = Gravity.END;
        flButton.setLayoutParams(flButtonParams);
        flButton.setForegroundGravity(Gravity.CENTER);

        // Tints the spinner with the top bar background color; an unparseable color string makes
        // Color.parseColor throw and the screen fails to build.
        progressBarLoading = LoadingView.getLoadingView(this, Color.parseColor(designHelper.getContent().getColors()
                .getTopbar_background()));
        int loadingSize = Units.dpToPx(this, 25);
        // These 25dp centered params replace the 35dp params that LoadingView.getLoadingView
        // already set.
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(loadingSize, loadingSize);
        progressParams.gravity = Gravity.CENTER;
        progressBarLoading.setLayoutParams(progressParams);

        loginButton = new Button(this);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.TOP | Gravity.END;
        loginButton.setLayoutParams(buttonParams);
        loginButton.setOnClickListener(onButtonClick);
        //design

        llBase.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));

        customTextViewTitle.setFontStyle(designHelper.getContent().getFonts().getTitle().getName());
        customTextViewTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getTitle()
                .getSize());
        customTextViewTitle.setTextColor(Color.parseColor(designHelper.getContent().getColors().getTitle()));

        customTextViewText.setFontStyle(designHelper.getContent().getFonts().getText().getName());
        customTextViewText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, designHelper.getContent().getFonts().getText()
                .getSize());
        customTextViewText.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));

        editTextPassword.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors()
                .getInput_background()));
        editTextPassword.setTextColor(Color.parseColor(designHelper.getContent().getColors().getInput_text()));
        editTextPassword.setHint(getString(R.string.password_enter));

        loginButton.setTextColor(Color.parseColor(designHelper.getContent().getColors().getButton_text()));
        loginButton.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));

        // The action id passed here is KEYCODE_ENTER, so the editor listener must compare against
        // that same value to detect the action key.
        editTextPassword.setImeActionLabel(getString(R.string.login).toUpperCase(), KeyEvent.KEYCODE_ENTER);

        // The header image loads only when an image object and a non-empty URL are both present;
        // otherwise the header view stays empty.
        if (jsonHelperLogin.getImage() != null) {
            String imgHeaderUrl = jsonHelperLogin.getImage().getUrl();
            if (imgHeaderUrl != null && !imgHeaderUrl.isEmpty()) {
                // The screen width in pixels is converted to dp and passed as the target width,
                // matching FIT_WIDTH scaling.
                int viewPortWidth = Units.pxToDp(this, Units.getScreenSize(this).getX());
                new ASBmpHandler.Builder(EventLoginActivity.this, applicationContext.getHelper().getId())
                        .intoImageView(headerView).setImageScaling(ASBMP.FIT_WIDTH)
                        .withDimensions(viewPortWidth)
                        .withUrl(imgHeaderUrl).build();
            }
        }

        customTextViewTitle.setText(jsonHelperLogin.getTitle());
        customTextViewText.setText(jsonHelperLogin.getText());
        loginButton.setText(getString(R.string.login));

        //hierarchy
        scrollView.addView(llBase);
        llBase.addView(headerView);
        llBase.addView(customTextViewTitle);
        llBase.addView(customTextViewText);
        llBase.addView(editTextPassword);
        llBase.addView(flButton);
        // The spinner is added after the button, so it draws on top of it in the same centered
        // frame.
        flButton.addView(loginButton);
        flButton.addView(progressBarLoading);

        // Addition binds tighter than the bitwise OR, but the three flags are distinct bits, so
        // the result equals OR-ing all three.
        editTextPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS + InputType
                .TYPE_TEXT_VARIATION_PASSWORD);
        editTextPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());

        // INVISIBLE rather than GONE keeps the spinner's space reserved, so the frame does not
        // resize when doLogin swaps it with the button.
        progressBarLoading.setVisibility(View.INVISIBLE);

        return scrollView;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs on the first start and again after every return to the foreground, so
        // screenshot mode re-triggers login each time.
        if (doScreenshots) {
            doLogin();
        }
    }

    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Matches the custom action id set with setImeActionLabel.
            if (actionId == KeyEvent.KEYCODE_ENTER) {
                doLogin();
            }
            // Returning false leaves default editor handling in place after doLogin.
            return false;
        }
    };

    View.OnClickListener onButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doLogin();
        }
    };

    private void doLogin() {
        // An empty field only shows a toast and leaves the button visible; in screenshot mode an
        // empty field still proceeds.
        if (!doScreenshots && editTextPassword.getText().length() == 0) {
            Toast.makeText(EventLoginActivity.this, getString(R.string.alert_enter_password), Toast.LENGTH_LONG).show();
        } else {
            progressBarLoading.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // In viewer builds, back clears the current task and starts MainActivity as a new root
        // instead of just finishing this screen.
        if (getResources().getBoolean(R.bool.is_viewer)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        } else {
            super.onBackPressed();
        }
    }

}
