/*
 * Demo screen listing every drawable resource whose name starts with vmg_, found by reflection
 * over R.drawable. The list is shown through a VMGDemoAdapter. Two buttons call setPercentage with
 * +10 or -10 and then show the adapter's percentage, rounded to a whole number. The adapter is
 * created in onCreate, which onClick depends on.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import ru.talvovan.saharprom.listadapters.VMGDemoAdapter;
import ru.talvovan.saharprom.utils.ListViewDecorator;
import ru.talvovan.saharprom.utils.RVSLog;

/*****
 *  Окно Demo-просмотра vmg-файлов
 *****/
public class VMGDemoActivity extends BaseActivity implements View.OnClickListener {

    private VMGDemoAdapter adapter = null;

    //текущее значение
    private TextView currValue;

    /**
     * Returns names only, in the order getFields reports them. An R.drawable without vmg_ fields
     * gives an empty list.
     */
    private ArrayList<String> getVMGFileNames() {
        ArrayList<String> result = new ArrayList<String>();
        // getFields returns the public fields, which for R.drawable are the resource id constants,
        // so their names are the resource names.
        Field[] fields = R.drawable.class.getFields();
        for (Field field:fields) {
            try {
                String fieldName = field.getName();
                if (fieldName != null && fieldName.startsWith("vmg_")) {
                    result.add(fieldName);
                }
            } catch (Exception ex) {
                RVSLog.logExceptStackTrace(ex);
            }
        }
        return result;
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setTitleForActivity("VMG-ресурсы");
        invalidateOptionalLayoutIfPossible();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vmg_demo);
        currValue = (TextView) findViewById(R.id.vmgDemoCurrValue);
        Button btnInc = (Button) findViewById(R.id.vmgDemoBtnInc);
        Button btnDec = (Button) findViewById(R.id.vmgDemoBtnDec);

        btnInc.setOnClickListener(this);
        btnDec.setOnClickListener(this);

        ListView lvBody = (ListView) findViewById(R.id.vmgDemoListView);
        // List selection handling is adjusted before the adapter is attached.
        ListViewDecorator.removeListViewSelect(lvBody, this, true);
        adapter = new VMGDemoAdapter(this, getVMGFileNames());
        lvBody.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        // Only the two buttons registered in onCreate are handled. Clicks from other views fall
        // through the switch unchanged.
        switch (v.getId()) {
            case R.id.vmgDemoBtnInc: {
                // The label is read back from adapter.percentage, so it shows whatever value the
                // adapter keeps after this call.
                adapter.setPercentage(10);
                // %.0f rounds half up in the default locale. For example, 55.5 is shown as 56%.
                currValue.setText(String.format("%.0f", adapter.percentage)+"%");
            }
            break;
            case R.id.vmgDemoBtnDec: {
                adapter.setPercentage(-10);
                currValue.setText(String.format("%.0f", adapter.percentage)+"%");
            }
            break;
        }

    }
}
