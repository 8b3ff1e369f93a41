/*
 * Shows a password field above a list of password rules and checks the typed text against those
 * rules as it changes. setPasswordRuleVos builds one FileRef for each positive count in the
 * response. validatePassword writes each rule's pass or fail result into that FileRef's local
 * flag, and the nested adapter paints each row from that flag and from showErrors. Typing resets
 * showErrors and revalidates, while losing focus calls updateErrorState(true) to mark unmet rules
 * in red and set an error on the input layout. The rules list and showErrors are shared by the
 * view, the adapter and the text and focus listeners.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.util.UrlUtils;
import api.ResponseData;
import chat.feed.FileRef;
import core.AppContext;

/**
 * Registers itself as the field's TextWatcher; only onTextChanged does any work.
 */
public class MXPasswordView extends FrameLayout implements TextWatcher {

    private EditText passwordEditText;
    private TextInputLayout passwordLayout;
    private PasswordRuleAdapter ruleAdapter;
    /**
     * Rules in the order setPasswordRuleVos adds them: character, lowercase, uppercase, digit,
     * special. getPath holds the kind, getSize the required count, getAlias the special set, and
     * the local flag the last validation result.
     */
    private List<FileRef> rules;
    /**
     * When true, failed rules render as errors; when false, failed rules render in neutral colors.
     */
    private boolean showErrors;

    public MXPasswordView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Created before initViews, so the adapter, which reads rules for its item count, never
        // sees null.
        rules = new ArrayList<>();
        initViews(context);
    }

    private void initViews(Context context) {
        View rootView =
                LayoutInflater.from(context)
                        .inflate(R.layout.password_rule_layout, this);
        passwordLayout = (TextInputLayout) rootView.findViewById(R.id.textInputLayout);
        passwordEditText = (EditText) rootView.findViewById(R.id.et_password);
        passwordEditText.setFocusable(true);
        passwordEditText.addTextChangedListener(this);
        // Leaving the field hides the keyboard and turns errors on; entering it shows the keyboard
        // and turns them off, which also clears the layout's error.
        passwordEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    UiUtils.hideSoftKeyboard(getContext(),passwordEditText);
                }else{
                    UiUtils.showSoftKeyboard(getContext(), passwordEditText);
                }
                updateErrorState(!hasFocus);
            }
        });

        RecyclerView ruleListView = rootView.findViewById(R.id.password_rule_recycleview);
        ruleListView.setLayoutManager(new LinearLayoutManager(context));
        ruleAdapter = new PasswordRuleAdapter();
        ruleListView.setAdapter(ruleAdapter);
    }

    private class PasswordRuleAdapter extends RecyclerView.Adapter<RuleViewHolder> {

        @NonNull
        @Override
        public RuleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater
                    .from(parent.getContext()).inflate(R.layout.row_password_rule_item, parent, false);
            return new RuleViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RuleViewHolder holder, int position) {
            FileRef rule = rules.get(position);
            // A passed rule always gets the right color and icon. A failed rule is red with the
            // failed icon only while showErrors is set, and neutral otherwise.
            if(rule.isLocal()){
                holder.textView.setTextColor(AppContext.getColor(R.color.password_rule_right));
                holder.indicatorView.setImageResource(R.drawable.ic_password_rule_right);
            }else{
                if(showErrors) {
                    holder.textView.setTextColor(AppContext.getColor(R.color.warning_red));
                    holder.indicatorView.setImageResource(R.drawable.ic_password_rule_failed);
                }else{
                    holder.textView.setTextColor(AppContext.getColor(R.color.transaction_neutral_border));
                    holder.indicatorView.setImageResource(R.drawable.password_rule_error);
                }
            }

            // Kinds outside the five known ones leave an empty label. A size above 1 picks the
            // plural string; for example, lowercase with size 2 uses At_least_x_lower_cases, and
            // size 1 uses the singular form.
            String text = "";
            if (rule.getPath().equals("character")) {
                text = AppContext.getString(R.string.Use_x_or_more_characters, rule.getSize());
            } else if (rule.getPath().equals("lowercase")) {
                if (rule.getSize() > 1) {
                    text = AppContext.getString(R.string.At_least_x_lower_cases, rule.getSize());
                } else {
                    text = AppContext.getString(R.string.At_least_x_lower_case, rule.getSize());
                }
            } else if (rule.getPath().equals("uppercase")) {
                if (rule.getSize() > 1) {
                    text = AppContext.getString(R.string.At_least_x_upper_cases, rule.getSize());
                } else {
                    text = AppContext.getString(R.string.At_least_x_upper_case, rule.getSize());
                }
            } else if (rule.getPath().equals("digit")) {
                if (rule.getSize() > 1) {
                    text = AppContext.getString(R.string.At_least_x_numeric_characters, rule.getSize());
                } else {
                    text = AppContext.getString(R.string.At_least_x_numeric_character, rule.getSize());
                }
            } else if (rule.getPath().equals("special")) {
                if (rule.getSize() > 1) {
                    text = AppContext.getString(R.string.At_least_x_special_characters, rule.getSize());
                } else {
                    text = AppContext.getString(R.string.At_least_x_special_character, rule.getSize());
                }
            }
            holder.textView.setText(text);
        }

        @Override
        public int getItemCount() {
            return rules.size();
        }
    }

    private class RuleViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private ImageView indicatorView;
        public RuleViewHolder(@NonNull View itemView) {
            super(itemView);
            indicatorView = itemView.findViewById(R.id.password_rule_indicator);
            textView = itemView.findViewById(R.id.password_rule_text);
        }
    }

    public String getPassword(){
        if(passwordEditText != null){
            return passwordEditText.getText().toString();
        }
        return "";
    }

    public void clearPassword(){
        if(passwordEditText != null){
            passwordEditText.setText("");
            passwordEditText.requestFocus();
        }
    }

    /* return whether the password is valid according to rules */
    public boolean validatePassword(String password){
        // Counts passing rules and returns true only when every rule passes. With no rules,
        // nothing is checked or redrawn, and the result is true because 0 equals 0.
        int valid = 0;
        if(rules.size() > 0){
            for (FileRef rule: rules) {
                if (rule.getPath().equals("character")) {
                    // An empty or null password fails the length rule. Otherwise the length must
                    // reach the size; for example, size 8 passes "abcdefgh" and fails "abc".
                    if(TextUtils.isEmpty(password)){
                        rule.setLocal(false);
                    } else {
                        rule.setLocal(password.length() >= rule.getSize());
                    }
                }

                if(rule.getPath().equals("lowercase")){
                    // A lookahead requiring the size count of lowercase letters anywhere in the
                    // text, not necessarily in a row. With size 2, "aBc" passes through a and c,
                    // while "aBC" fails. The pattern is rebuilt on each call.
                    Pattern pattern = Pattern.compile("(?=(?:.*?[a-z]){"+rule.getSize()+"})");
                    rule.setLocal(pattern.matcher(password).find());
                }

                if(rule.getPath().equals("uppercase")){
                    // Same counting lookahead as the lowercase rule, over A-Z.
                    Pattern pattern = Pattern.compile("(?=(?:.*?[A-Z]){"+rule.getSize()+"})");
                    rule.setLocal(pattern.matcher(password).find());
                }

                if(rule.getPath().equals("digit")){
                    // Same counting lookahead, over any digit.
                    Pattern pattern = Pattern.compile("(?=(?:.*?\\d){"+rule.getSize()+"})");
                    rule.setLocal(pattern.matcher(password).find());
                }

                if(rule.getPath().equals("special")){
                    // Backslashes are doubled before brackets, hyphens, carets and ampersands are
                    // escaped, so the backslashes added for them are not doubled too. For example,
                    // !\] becomes !\\\], so each character is literal inside the class.
                    String specials = rule.getAlias().replace("\\", "\\\\");
                    if(!TextUtils.isEmpty(specials)) {
                        if(specials.contains("["))
                            specials = specials.replace("[", "\\[");
                        if(specials.contains("]"))
                            specials = specials.replace("]", "\\]");
                        if(specials.contains("-"))
                            specials = specials.replace("-", "\\-");
                        if(specials.contains("^"))
                            specials = specials.replace("^", "\\^");
                        if(specials.contains("&"))
                            specials = specials.replace("&", "\\&");
                    }
                    // The escaped set becomes a character class inside the counting lookahead. For
                    // example, alias !@ with size 2 gives (?=(?:.*?[!@]){2}), which "a!b@" passes
                    // and "a!b" fails.
                    Pattern pattern = Pattern.compile("(?=(?:.*?["+specials+"]){"+rule.getSize()+"})");
                    rule.setLocal(pattern.matcher(password).find());
                }
                // Each of the five kinds sets the flag before this count, so a rule of any other
                // kind keeps whatever flag it already had.
                if(rule.isLocal()){
                    valid += 1;
                }
            }
            // Redraws the rows so their colors follow the new flags.
            if(ruleAdapter != null){
                ruleAdapter.notifyDataSetChanged();
            }
        }
        return valid == rules.size();
    }

    public void requestPasswordFocus(){
        if(passwordEditText != null){
            passwordEditText.requestFocusFromTouch();
        }
    }

    public void clearPasswordFocus(){
        if(passwordEditText != null){
            passwordEditText.clearFocus();
        }
    }

    /**
     * Stores the error mode first, because the adapter reads it while rebinding. Errors show only
     * when requested and the current text fails some rule; otherwise the layout error is cleared.
     * When show is false, validatePassword is skipped, so the final notify is what recolors the
     * rows.
     */
    public void updateErrorState(boolean show){
        showErrors = show;
        /* show error */
        if(show && !validatePassword(getPassword())) {
            if (passwordLayout != null) {
                passwordLayout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance2);
                // Sets error text so the layout enters its error state. When the layout has
                // exactly two children, the second one is hidden.
                passwordLayout.setError("showError");
                if (passwordLayout.getChildCount() == 2) {
                    View v = passwordLayout.getChildAt(1);
                    v.setVisibility(View.GONE);
                }
            }
        }else{
            passwordLayout.setError("");
        }
        if(ruleAdapter != null){
            ruleAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Editing leaves error mode at once, so failed rules turn neutral while typing. The layout
        // error is cleared before the rows are revalidated and redrawn.
        showErrors = false;
        if(!TextUtils.isEmpty(passwordLayout.getError())){
            passwordLayout.setError("");
        }
        validatePassword(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Replaces all rules from the response; a null response leaves the current rules untouched.
     * Each kind is added only when its key exists and its count is above zero, so a zero count
     * drops that rule.
     */
    public void setPasswordRuleVos(ResponseData responseData){
        if(null != responseData){
            rules.clear();

            if(responseData.hasKey("character")) {
                FileRef rule = new FileRef("character", responseData.getInt("character"));
                if (rule.getSize() > 0)
                    rules.add(rule);
            }

            if(responseData.hasKey("lowercase")) {
                FileRef rule = new FileRef("lowercase", responseData.getInt("lowercase"));
                if(rule.getSize() > 0)
                    rules.add(rule);
            }

            if(responseData.hasKey("uppercase")) {
                FileRef rule = new FileRef("uppercase", responseData.getInt("uppercase"));
                if(rule.getSize() > 0)
                    rules.add(rule);
            }

            if(responseData.hasKey("digit")) {
                FileRef rule = new FileRef("digit", responseData.getInt("digit"));
                if(rule.getSize() > 0)
                    rules.add(rule);
            }

            if(responseData.hasKey("special")) {
                // The special rule also needs a non-blank special_characters string, which becomes
                // the alias set used in validation.
                if (responseData.hasKey("special_characters")) {
                    if (!UrlUtils.isBlank(responseData.getString("special_characters"))) {
                        FileRef rule = new FileRef("special", responseData.getInt("special"),
                                responseData.getString("special_characters"));
                        if (rule.getSize() > 0)
                            rules.add(rule);
                    }
                }
            }

            // Rows are redrawn now, but the new rules are not checked against the current text
            // until validatePassword runs again.
            if(ruleAdapter != null){
                ruleAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setHintText(String hint) {
        if(passwordLayout != null){
            passwordLayout.setHint(hint);
        }
    }
    public void setOnEditorActionListener(TextView.OnEditorActionListener onEditorActionListener){
        if(passwordEditText != null){
            passwordEditText.setOnEditorActionListener(onEditorActionListener);
        }
    }

    public void setPasswordVisibilityToggleEnabled(boolean enabled){
        passwordLayout.setPasswordVisibilityToggleEnabled(enabled);
    }
}
