/*
 * Collects one drawn pattern for a calling screen and hands it back as an activity result. The
 * caller passes patternNo and both current pattern strings as extras. On each detected pattern,
 * the listener reloads those extras and overwrites slot 1 or 2 with the new key. Back or Enter
 * then returns all three values with RESULT_OK, even if nothing was drawn yet.
 */
package com.briberel.kpnpass;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

public class PatternLockMain extends android.support.v7.app.AppCompatActivity implements View.OnKeyListener {

    private PatternLock patternLock = null;

    private String patternPass1 = "";
    private String patternPass2 = "";
    /**
     * Stays null until a pattern is detected. The extra defaults to -1 when absent, and -1 leaves
     * both strings as they were passed in.
     */
    private Integer patternNo = null;

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    protected void onDestroy() {
        patternLock.removeCallbacks(null);
        patternLock.setOnClickListener(null);
        super.onDestroy();
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    /**
     * Packs the current three fields into a new Intent, so a return before any detection sends
     * patternNo null and both strings empty.
     */
    private void returnResult() {
        Intent data = new Intent();
        data.putExtra("patternPass1", patternPass1);
        data.putExtra("patternPass2", patternPass2);
        data.putExtra("patternNo", patternNo);

        setResult(RESULT_OK, data);
        data.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pattern_lock);

        patternLock = findViewById(R.id.pattern);
        patternLock.setOnPatternListener(new PatternLock.PatternListener() {
            @Override
            public void onPatternDetected(List<PatternLock.PatternCell> pattern, String key) {
                // The extras are read again on every detection, so each new key replaces only its
                // own slot. For example, patternNo 2 keeps the caller's patternPass1 and sets
                // patternPass2 to the key.
                Intent data = getIntent();
                patternNo = data.getIntExtra("patternNo", -1);
                patternPass1 = data.getStringExtra("patternPass1");
                patternPass2 = data.getStringExtra("patternPass2");

                if (patternNo == 1) {
                    patternPass1 = key;
                }
                if (patternNo == 2) {
                    patternPass2 = key;
                }
                super.onPatternDetected(pattern, key);
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result;
        // Enter returns the result just as back does, and it is consumed so no view receives it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            returnResult();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result;
    }

}
