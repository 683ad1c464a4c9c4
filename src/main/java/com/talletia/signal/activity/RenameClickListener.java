package com.talletia.signal.activity;

import android.content.DialogInterface;
import android.widget.EditText;

class RenameClickListener implements DialogInterface.OnClickListener {
    final SpeedHistoryDetails.RemarkClickListener remarkListener;
    private final EditText remarkInput;

    RenameClickListener(SpeedHistoryDetails.RemarkClickListener remarkListener, EditText remarkInput)
    {
        this.remarkListener = remarkListener;
        this.remarkInput = remarkInput;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Shows the typed remark at once, then saves the same text through the owning
        // SpeedHistoryDetails. An empty entry is passed on as is.
        String str = remarkInput.getText().toString();
        remarkListener.details.remarkView.setText(str);
        remarkListener.details.saveRemark(str);
    }
}
