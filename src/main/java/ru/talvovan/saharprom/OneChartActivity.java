/*
 * Screen state for one chart: an id, JSON text and a last server date, with -1, "" and 0 as
 * defaults. Only the id is saved into the bundle under CHART_ID_TAG. The id and date appear in the
 * state description.
 */
package ru.talvovan.saharprom;

import android.os.Bundle;
import android.view.View;

import ru.talvovan.saharprom.utils.BundleIntentUtils;

public class OneChartActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Public so that callers and the saved state can share one bundle key.
     */
    public static final String CHART_ID_TAG = "CHART_ID_TAG";

    private int chartId = -1;
    private String chartJson = "";
    private int chartLastServerDate = 0;

    @Override
    public String getActivityCurrentStateDescription() {
        String stateDescr = String.format("OneChartActivity:id=%d;lastDate=%d", chartId, chartLastServerDate);
        return stateDescr;
    }

    @Override
    public void doSaveInstanceState(Bundle bundle) {
        if (bundle == null) return;
        try {
            BundleIntentUtils.putParamToBundle(bundle, CHART_ID_TAG, chartId);

        } catch (Exception notNeedHandle) {
        }
    }

    @Override
    public void onClick(View view) {

    }
}
