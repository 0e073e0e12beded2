/*
 * Runs the runtime-permission flow for four request codes, 0 to 3, which map to Android
 * permissions. The same code is the requestCode passed to requestPermissions and the index into
 * rationaleMessage. requestPermission sets Request. If onRequestPermissionsResult then sees a
 * denial and Android wants a rationale, showRationale shows a dialog whose OK or cancel calls
 * requestPermissionAgain. A denial after that reaches onDenied. stallGame() reports true while any
 * step is pending. Only camera results reach other code, through the barcode callbacks.
 */
package com.solneren.android.core;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PDPermissions {
    enum ePermissionsState {
        None,
        Start,
        Request,
        Rationale,
        RequestAgain,
        Denied
    }
    /**
     * Return values of statePermission.
     */
    public static final int GRANTED = 1;
    public static final int BLOCKED_OR_NEVER_ASKED = 0;
    public static final int DENIED = 2;
    /**
     * Request codes. A code outside 0 to 3 makes getPermissionString return an empty string and
     * makes the rationaleMessage array index throw.
     */
    public final int PDPERMISSIONS_REQUEST_CONTACTS = 0;
    public final int PDPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    public final int PDPERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    public final int PDPERMISSIONS_REQUEST_CAMERA = 3;
    private final String  TAG = "#PDPERMISSION";
    private PDMainActivity mActivity;

    /**
     * One state shared by all permissions, so overlapping requests for different permissions
     * overwrite each other's step.
     */
    private ePermissionsState state = ePermissionsState.None;

    String rationaleMessage []= new String[4];
    /**
     * One OK label shared by every permission, so the last setPermissionRationale call sets it for
     * all of them.
     */
    String rationaleOk = "Ok";

    PDPermissions(PDMainActivity activity){
        mActivity= activity;
    }

    private void onDenied(int perm){
        // Only the camera code has an effect. Other codes, including write storage, which has no
        // case, do nothing.
        switch (perm){
            case PDPERMISSIONS_REQUEST_CONTACTS:
                break;
            case PDPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                break;

            case PDPERMISSIONS_REQUEST_CAMERA:
                mActivity.getBarcode().permissionDeniedCallback();
                break;

        }

    }

    private void onGranted(int perm){
        switch (perm){
            case PDPERMISSIONS_REQUEST_CONTACTS:
                break;
            case PDPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                break;
            case PDPERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                break;

            case PDPERMISSIONS_REQUEST_CAMERA:
                mActivity.getBarcode().permissionGrantedCallback();
                break;

        }
    }

    /**
     * Every case reaches the same assignment. The stored state is what stallGame and
     * onRequestPermissionsResult read.
     */
    void changeState(ePermissionsState new_state){
        switch (new_state){
            case Request:
                break;
            case RequestAgain:
                break;
            default:
                break;
        }
        state=new_state;

    }
    String getPermissionString(int perm){
        String android_perm = "";
        switch (perm){
            case PDPERMISSIONS_REQUEST_CONTACTS:
                android_perm = Manifest.permission.GET_ACCOUNTS;
                break;
            case PDPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                android_perm = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case PDPERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                android_perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            case PDPERMISSIONS_REQUEST_CAMERA:
                android_perm = Manifest.permission.CAMERA;
                break;

        }
        return android_perm;
    }

    String getRationalMessage(int perm){
        String ret = "";
        // A message set through setPermissionRationale takes priority over the built-in text.
        if (rationaleMessage[perm]!=null)
        {
            ret = rationaleMessage[perm];
        }else {
            switch (perm) {
                case PDPERMISSIONS_REQUEST_CONTACTS:
                    ret = "Golf Clash needs the CONTACTS permission";
                    break;
                case PDPERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
                // Read and write storage share one default text.
                case PDPERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                    ret = "Golf Clash needs the READ_STORAGE_PERMISSION to read from it's Data Expansion Obb file";
                    break;
                case PDPERMISSIONS_REQUEST_CAMERA:
                    ret = "Golf Clash needs to access the camera to read QA barcodes";
                    break;
            }
        }
        return ret;
    }
    public boolean hasPermission(int perm){



        boolean  has_perm=false;
        // Below API 23 (M), permissions are granted at install time, so true is returned without
        // checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String   perm_to_get = getPermissionString(perm);
            if(ContextCompat.checkSelfPermission(mActivity, perm_to_get) == PackageManager.PERMISSION_GRANTED) {
                has_perm= true;
            }
        }else{
            has_perm= true;
        }

        return has_perm;

    }



    public boolean needsRationale(int perm){
        String   perm_to_get = getPermissionString(perm);
        return ActivityCompat.shouldShowRequestPermissionRationale( mActivity, perm_to_get);
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {

        // Each request asks for one permission, so only the first result is checked. An empty
        // result array counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            changeState(ePermissionsState.None);
            onGranted(requestCode);

        } else {
            // A denial is acted on only in Request or RequestAgain. In None or Rationale, the
            // result is ignored.
            if (state == ePermissionsState.Request) {
                //if we asked for the permission,
                if (needsRationale(requestCode)){
                    //then optionally show a rationale.
                    mActivity.getPermissions().showRationale(requestCode);
                }else{
                    //or just tell the perms has failed
                    onDenied(requestCode);
                    // This branch leaves the state at None and showRationale leaves it at
                    // Rationale. Either way, the RequestAgain check below does not also run on the
                    // same result.
                    changeState(ePermissionsState.None);


                }
            }

            // A second denial ends the flow. During onDenied the state is Denied, so stallGame()
            // still returns true until the reset to None.
            if (state == ePermissionsState.RequestAgain){
                //if we asked once more.
                changeState(ePermissionsState.Denied);
                onDenied(requestCode);
                changeState(ePermissionsState.None);

            }
        }
    }

    public void requestPermission(int perm){
        String  perm_to_get = getPermissionString(perm);
        // The state is set before the request because the result arrives later through
        // onRequestPermissionsResult, which branches on it.
        changeState(ePermissionsState.Request);
        ActivityCompat.requestPermissions(mActivity, new String[]{perm_to_get},perm);

    }

    public void requestPermissionAgain(int perm){
        String   perm_to_get = getPermissionString(perm);
        changeState(ePermissionsState.RequestAgain);
        ActivityCompat.requestPermissions(mActivity, new String[]{perm_to_get},perm);
    }

    public void setPermissionRationale(int perm, String message,String ok){
        rationaleMessage[perm]=message;
        rationaleOk =ok;
    }

    //Show a rationale explaining to the user why this is needed.
    public void showRationale(final int permLocal){
        // The Rationale state keeps stallGame() true while the dialog waits for OK. Dismissing it
        // with Back or a tap outside asks again as OK does.
        changeState(ePermissionsState.Rationale);


        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(getRationalMessage(permLocal))
                .setPositiveButton(rationaleOk, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK opens the second system prompt. Its result is handled by the
                        // RequestAgain branch.
                        requestPermissionAgain(permLocal);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        requestPermissionAgain(permLocal);
                    }
                });
        // Create the AlertDialog object
        builder.create();
        builder.show();


    }
    public boolean stallGame(){

        // True in Request, Rationale, RequestAgain and Denied.
        return (state!=ePermissionsState.None);
    }

    /**
     * Unlike hasPermission, this does not check the SDK level.
     */
    public int statePermission(int perm){
        String   perm_to_get = getPermissionString(perm);
        // Stays 0 (BLOCKED_OR_NEVER_ASKED) when the permission is not granted and Android wants no
        // rationale. Both a never-asked permission and one set to "don't ask again" end up here.
        int ret_value=0;
        if(ContextCompat.checkSelfPermission(mActivity, perm_to_get) == PackageManager.PERMISSION_GRANTED){
            ret_value=GRANTED;
        }else {
            if(ActivityCompat.shouldShowRequestPermissionRationale(mActivity, perm_to_get)){
                ret_value=DENIED;
            }
        }

        return ret_value;
    }


}
