/*
 * Shown after a crash. It offers, through a CrashDialog, to delete the downloaded game data and
 * exit. Choosing exit works out the game's base directory the same way VideoActivity does. It then
 * deletes six entries under that directory. If all succeed, it ends the process. Otherwise an
 * alert names the directory for manual deletion and ends the process when confirmed. Cancel ends
 * the process without deleting anything.
 */
package com.zenravio.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import npc.sdk.crasher.LogUtil;

import platform.CrashDialog;
import platform.sdk.FileManager;

public class CrashHandlerActivity extends Activity {

    /**
     * Assigned only inside exitListen, just before the deletions.
     */
    String gameBaseDir;
    String TAG = "SdkInvoker";
    private void showDialog(){
        LogUtil.Info( TAG, "开始进入崩溃activity2");
        new CrashDialog(CrashHandlerActivity.this, new CrashDialog.Callback() {

              @Override
                    public void exitListen() {

                    // 删除原数据接口
                          String name = "app_name_en";
                        String appName = getString(getResources().getIdentifier(name, "string",
                                       getPackageName()));

                        // Apps targeting below 23 use a folder named after the app at the storage
                        // root; others use the app-specific external files directory.
                        if ( getApplicationInfo().targetSdkVersion < 23 ) {
                         gameBaseDir = Environment.getExternalStorageDirectory() + "/" + appName + "/";
                       } else {
                              gameBaseDir = getExternalFilesDir(appName).getAbsolutePath() + "/";
                            }
                            Log.i(TAG, gameBaseDir);
                          // Each deletion is its own statement, so all six run even when an
                          // earlier one fails; version.json is a single file but goes through the
                          // same call.
                          boolean deleteVersionDir = FileManager.deleteDirs(gameBaseDir + "/version");
                         boolean deleteOutDir = FileManager.deleteDirs(gameBaseDir + "/out/");
                          boolean deleteATSCDir = FileManager.deleteDirs(gameBaseDir + "/astc/");
                          boolean deleteCommonDir = FileManager.deleteDirs(gameBaseDir + "/common/");
                          boolean deleteVersion = FileManager.deleteDirs(gameBaseDir + "/version.json");
                         boolean deletePlist = FileManager.deleteDirs(gameBaseDir + "/plist");
                           Log.i(TAG, "deleteOutDir :" + deleteVersionDir + "\n deleteOutDir:" + deleteOutDir );
                          // Only when all six report success does the app exit without asking the
                          // user to delete by hand.
                          if(deleteVersionDir && deleteOutDir && deleteVersion && deletePlist && deleteATSCDir && deleteCommonDir){ // 删除成功 退出程序
                         Log.i(TAG, "delete success");
                           CrashHandlerActivity.this.finish();
                           // System.exit(0) ends the whole process right after finish(), so no
                           // other part of the app keeps running.
                           System.exit(0);

                        } else {// 手动删除补丁数据
                           new AlertDialog.Builder(CrashHandlerActivity.this).setTitle("温馨提示")
                                         .setMessage("删除补丁失败请前往储存卡删除该目录：" + gameBaseDir)
                                       .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                               @Override
                                           public void onClick(DialogInterface dialogInterface, int i) {
                                                        CrashHandlerActivity.this.finish();
                                                      System.exit(0);

                                       }

                                          }).show();
                              }


                                }

            @Override
                public void cannelListen() {
                   // 不进行处理 退出程序
                    CrashHandlerActivity.this.finish();
                       // Cancel also ends the process, leaving the data in place.
                       System.exit(0);
                   }
      }).show();

   }

    @Override
  protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // The dialog opens at once from onCreate; this activity never sets a content view of its
       // own.
       showDialog();
   }

    @Override
   protected void onStart() {
        super.onStart();
    }

  @Override
   protected void onStop() {
        super.onStop();
    }

    @Override
  protected void onPause() {
        super.onPause();
  }

     @Override
    protected void onResume() {
       super.onResume();
      }

    @Override
   protected void onDestroy() {
        super.onDestroy();
  }
}
