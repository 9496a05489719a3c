package com.welterex.androidsdk.video.sbs;

import com.welterex.androidsdk.R;

public enum SbsModelDef {
    /**
     * Both shapes load the same model resource. Only the input size differs: 224x128 versus
     * 128x224.
     */
    DISPARITY_NN_c075ccc_LANDSCAPE(224, 128, R.raw.go4v_simplify_07072021),
    DISPARITY_NN_c075ccc_PORTRAIT(128, 224, R.raw.go4v_simplify_07072021);



    public final int mInputWidth;
    public final int mInputHeight;
    public final int mModelRes;

    /**
     * Definition of a model.
     * @param modelWidth input width of model
     * @param modelHeight input height of model
     * @param modelRes raw resource holding the model
     */
    SbsModelDef(int modelWidth, int modelHeight, int modelRes)
    {
        mInputWidth = modelWidth;
        mInputHeight = modelHeight;
        mModelRes = modelRes;
    }
}
