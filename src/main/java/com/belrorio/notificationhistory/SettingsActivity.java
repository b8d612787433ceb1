/*
 * Two buttons share one click handler. bBackup copies the database out at once and reports the
 * path, while any other view asks for confirmation first. A yes calls restore, which reports done,
 * no backup, or an error. BackupHelper does the copying, and a successful restore also raises its
 * dataChanged flag for the list screen.
 */
package com.belrorio.notificationhistory;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrorio.notificationhistory.util.BackupHelper;
import com.belrorio.notificationhistory.util.Globals;

import java.io.IOException;

/**
 * Backs up the notification database into the app's external files folder, and restores it from
 * there after a confirmation.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setSupportActionBar(findViewById(R.id.tTopBar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.bBackup).setOnClickListener(this);
        findViewById(R.id.bRestore).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any id other than bBackup is handled as a restore request.
        if (view.getId() == R.id.bBackup) {
            try {
                String path = BackupHelper.backup(this).getAbsolutePath();
                // The #PATH# placeholder in backup_done is replaced with the backup file's
                // absolute path.
                Globals.showToastMessage(getString(R.string.backup_done).replace("#PATH#", path), this);
            } catch (IOException e) {
                e.printStackTrace();
                Globals.showToastMessage(getString(R.string.error), this);
            }
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.restore)
                    .setMessage(R.string.restore_confirmation)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        // Only the positive button restores; declining just closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {
                            restore();
                        }
                    })
                    .setNeutralButton(android.R.string.no, null)
                    .show();
        }
    }

    private void restore() {
        try {
            // restore returns false when no backup file exists, which shows no_backup instead of
            // restore_done.
            Globals.showToastMessage(getString(BackupHelper.restore(this) ? R.string.restore_done : R.string.no_backup), this);
        } catch (IOException e) {
            e.printStackTrace();
            Globals.showToastMessage(getString(R.string.error), this);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
