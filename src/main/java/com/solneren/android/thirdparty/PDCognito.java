/*
 * Wraps Amazon Cognito identity and key-value sync for the main activity. Init builds a caching
 * credentials provider from an identity pool parameter, adds the Facebook token when that session
 * is active, and refreshes; only if no error code was set does it open the sync dataset and
 * register an identity listener. GetID, GetKeyValue and StoreKeyValue depend on state that Init
 * sets up, and until Init succeeds the dataset stays null. The cognitoFailed code is reported by
 * GetID in place of an ID, and the listener raises a flag that HasChanged reads and clears.
 */
package com.solneren.android.thirdparty;

import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.auth.IdentityChangedListener;
import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.amazonaws.mobileconnectors.cognito.Dataset;
import com.amazonaws.mobileconnectors.cognito.Record;
import com.amazonaws.mobileconnectors.cognito.SyncConflict;
import com.amazonaws.mobileconnectors.cognito.exceptions.DataStorageException;
import com.amazonaws.regions.Regions;
import com.facebook.Session;
import com.solneren.android.core.PDMainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDCognito implements Dataset.SyncCallback
{
  private String TAG = "#Cognito";

  private CognitoCachingCredentialsProvider credentialsProvider;
  private CognitoSyncManager syncManager;
  private Dataset dataset = null;
  private boolean cognitoHasChanged = false;
  /**
   * Error code where 0 means no error. Init sets 11 or 13 and GetID sets 13, and GetID maps the
   * code to the string it returns.
   */
  private int cognitoFailed = 0;

  PDMainActivity mActivity;

  public PDCognito(PDMainActivity activity)
  {
    mActivity = activity;
  }

  public void ClearData()
  {
    if ( credentialsProvider != null )
      credentialsProvider.clear();
  }

  public String GetID()
  {
    Log.d(TAG, "Cognito GetId...");
    String id = "";
    // With any nonzero code the provider is never contacted. For example, 11 yields "COG11", and a
    // code other than 2, 10, 11 or 13 yields "COGERROR".
    if ( cognitoFailed > 0 )
    {
      if ( cognitoFailed == 2 )
        id = "FBERROR";
      else if ( cognitoFailed == 10 )
        id = "COG10";
      else if ( cognitoFailed == 11 )
        id = "COG11";
      else if ( cognitoFailed == 13 )
        id = "COG13";
      else
        id = "COGERROR";
    }
    else
    {
      try {
        id = credentialsProvider.getIdentityId();
      }
      catch( com.amazonaws.services.cognitoidentity.model.NotAuthorizedException nae )
      {
        cognitoFailed = 13;
        Log.d(TAG,"Cognito"+ " GetID Exception");
        return "COG13";
      }
      catch( NullPointerException npe )
      {
        cognitoFailed = 13;
        Log.d(TAG,"Cognito"+ " GetID NullPointer Exception");
        return "COG13";
      }


      Log.d(TAG, "Cognito"+ " Id= " + id + " ErrorCode:" + cognitoFailed );
    }
    
    return id;
  }

  public String GetKeyValue( String key )
  {
    String retVal = "";
    // Without a dataset, from a failed or missing Init, every key reads as "".
    if ( dataset != null )
      retVal = dataset.get(key);

    Log.d(TAG,"GetKeyValue  "+ key + " Got " + retVal );
    return retVal;
  }

  public int HasChanged()
  {
    int ret = 0;
    // Read-and-clear: one or more identity changes report 1 on the next call and 0 after that.
    if ( cognitoHasChanged )
    {
      cognitoHasChanged = false;
      ret = 1;
    }
    return ret;
  }

  public void Init()
  {
    // Resetting the code lets a repeated Init retry after an earlier failure.
    cognitoFailed = 0;

    // Context , AWSIdentityPoolID , US_EAST_1 region 

    credentialsProvider = null;

    String awsIdentityPoolID = mActivity.getNativeMethods().getPARAMString("PARAM_AND_AWSIDENTITYPOOLID");

    credentialsProvider = new CognitoCachingCredentialsProvider(
      mActivity,// get the context for the application 
      awsIdentityPoolID,// Identity Pool ID 
      Regions.US_EAST_1// Region 
    );

    Map<String,String> logins = new HashMap<String,String>();

    // Without an active Facebook session the logins map is passed on empty.
    if ( mActivity.getFacebook().isActive() == 1 )
    {
      logins.put("graph.facebook.com", Session.getActiveSession().getAccessToken());
    }

    try {
      credentialsProvider.setLogins(logins);
    }
    catch( Exception err )
    {
      Log.d(TAG,"Cognito"+ " Exception "+err.toString() );
      cognitoFailed = 13;
    }

    if ( cognitoFailed == 0 )
    {
      try {
        credentialsProvider.refresh();
      }
      catch( com.amazonaws.services.cognitoidentity.model.NotAuthorizedException nae )
      {
        Log.d(TAG,"Cognito"+ " NotAuthorizedException "+nae.toString() );
        cognitoFailed = 11;
      }
      catch( NullPointerException npe )
      {
        // Unlike the other exceptions, a NullPointerException here leaves the code at 0, so
        // dataset setup still runs.
        Log.d(TAG,"Cognito"+ " NullPointerException "+npe.toString() );
      }
      catch( Exception err )
      {
        Log.d(TAG,"Cognito"+ " Exception "+err.toString() );
        cognitoFailed = 13;
      }
    }

    // Sync setup runs only when both setLogins and refresh left the code at 0.
    if ( cognitoFailed == 0 )
    {
      syncManager=new CognitoSyncManager( mActivity, Regions.US_EAST_1, credentialsProvider);

      dataset = syncManager.openOrCreateDataset("myDataset"); 
      dataset.put("MyKey", "MyValue"); 
      dataset.synchronizeOnConnectivity(new Dataset.SyncCallback(){ 
          @Override 
          public void onSuccess( Dataset dataset, List<Record> newRecords ) {
            Log.d(TAG,"synchronizeOnConnectivity onSuccess");
          } 
          @Override 
          public boolean onConflict(Dataset dataset, List<SyncConflict> conflicts) { 
            return false; 
          } 
          @Override 
          public boolean onDatasetDeleted(Dataset dataset,String datasetName){ 
            return false; 
          } 
          @Override 
          public boolean onDatasetsMerged(Dataset dataset,List<String> datasetNames){ 
            return false; 
          } 
          @Override 
          public void onFailure(DataStorageException dse) { }
      });

      credentialsProvider.registerIdentityChangedListener(new IdentityChangedListener()
      {
          @Override
          public void identityChanged( String oldId, String newId )
          {
            // A null new ID is ignored, so the flag is raised only for a real identity.
            if ( newId != null )
            {
              Log.d(TAG, "Cognito Changed from " + oldId + " To " + newId);
              cognitoHasChanged = true;
            }
          }
       });
    }
  }

  public void StoreKeyValue( String key, String value )
  {
    Log.d(TAG,"StoreKeyValue "+ key + "="+value );
    if ( dataset != null )
    {
      dataset.put( key, value );
      // Each store starts a sync with this object as callback, so any conflicts arrive in
      // onConflict below.
      dataset.synchronize(this);
    }
  }

  @Override
  public boolean onConflict( Dataset dataset, List<SyncConflict> conflicts ) { 
    // Every conflicting record is resolved with the remote copy, discarding the local value, and
    // returning true lets the sync go on.
    List<Record> resolved = new ArrayList<Record>();
    for( SyncConflict conflict : conflicts) 
    {
      // Take remote version.
      resolved.add(conflict.resolveWithRemoteRecord());
    } 
    dataset.resolve(resolved); 
    return true; 
  }

  @Override
  public boolean onDatasetDeleted( Dataset dataset, String datasetName ) { 
    return true; 
  }

  @Override
  public boolean onDatasetsMerged( Dataset dataset, List<String> datasetNames ) { 
    return false; 
  }

  @Override
  public void onFailure( DataStorageException dse ) { }

  /**
   * Success and failure are ignored, so StoreKeyValue's caller never learns how the sync ended.
   */
  @Override
  public void onSuccess( Dataset dataset, List<Record> newRecords ) { }
}
