/*
 * Runs the scoring screen for one marking task at a time. A pager shows the task's answer images,
 * a keyboard fragment enters a score for each sub-question step, and a toolbar fragment handles
 * paging, settings, records and the step catalog. Scores live on the shared taskResponse's
 * sub-question entries, with -1 meaning unscored. submitScore sends them, and each successful
 * reply replaces the task through applyTaskResponse. fromType selects the mode and initialFromType
 * keeps the starting one. loadedImageUris tracks which images were viewed, because a normal submit
 * needs all of them seen. Three request subscriptions each allow one call in flight, and the
 * fields round-trip through the saved instance state.
 */
package cn.com.ry.app.mark.ui.detail;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ry.app.mark.App;
import cn.com.ry.app.mark.R;
import cn.com.ry.app.mark.api.ApiClient;
import cn.com.ry.app.mark.api.ApiException;
import cn.com.ry.app.mark.api.ApiHelper;
import cn.com.ry.app.mark.api.ImgListResponse;
import cn.com.ry.app.mark.api.TaskResponse;
import cn.com.ry.app.mark.common.ui.MultiTouchViewPager;
import cn.com.ry.app.mark.model.ImageInfo;
import cn.com.ry.app.mark.model.SubQuestion;
import cn.com.ry.app.mark.util.DateUtils;
import cn.com.ry.app.mark.util.DialogUtils;
import cn.com.ry.app.mark.util.RxUtils;
import cn.com.ry.app.mark.util.ScorePrefs;
import cn.com.ry.app.mark.util.StringUtils;
import cn.com.ry.app.mark.util.ToastUtils;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;

public class DetailActivity extends ImmersiveActivity {
  private ImagePagerAdapter imageAdapter;

  private ScoreInputFragment keyboardFragment;

  private DetailToolbarFragment toolbarFragment;

  private Disposable loadImagesDisposable;

  private Disposable quitRemarkDisposable;

  private Disposable saveScoreDisposable;

  /**
   * Current mode. Values 1 and 2 count as marking mode, and opening a remark from the record list
   * sets it to 2.
   */
  private int fromType;

  /**
   * Mode the screen was opened with. quitRemark copies it back into fromType and uses it to pick
   * the task type to request.
   */
  private int initialFromType;

  private ScoreType scoreType;

  private long markTeacherId;

  private TaskResponse taskResponse;

  /**
   * Wall-clock millis when the current task was shown. submitScore sends the elapsed time since
   * then as the consume value.
   */
  private long startTime;

  private int schoolId;

  private FrameLayout keyboardContainer;

  private ImageView drawButton;

  private MultiTouchViewPager imageViewPager;

  private TextView scoreText;

  private boolean keyboardVisible;

  private boolean toolbarVisible;

  /**
   * Distinct image URIs reported as newly loaded. hasAllImagesLoaded compares their count with the
   * task's image count.
   */
  private ArrayList<Uri> loadedImageUris;

  private DetailToolbarFragment.ToolbarListener toolbarCallback =
      new DetailToolbarFragment.ToolbarListener() {
        @Override
        public void onClose() {
          finish();
        }

        @Override
        public void onExcellentMarkChanged(boolean excellent) {
          // The flag is only stored here as 1 or 0; submitScore sends it with the scores.
          if (taskResponse.taskInfo != null) {
            taskResponse.taskInfo.exceFlg = excellent ? 1 : 0;
          }
        }

        @Override
        public void onPreviousPage(int page) {
          imageViewPager.setCurrentItem(page);
        }

        @Override
        public void onSetting() {
          // Request code 100 returns the chosen ScoreType to onActivityResult.
          ScoreTypeActivity.start(DetailActivity.this, 100, scoreType);
        }

        @Override
        public void onNextPage(int page) {
          imageViewPager.setCurrentItem(page);
        }

        @Override
        public void onCatalog() {
          openSteps();
        }

        @Override
        public void onRecord() {
          RemarkListActivity.start(
              DetailActivity.this,
              102,
              taskResponse.taskInfo.jetId,
              taskResponse.taskInfo.testQuestionId,
              taskResponse.taskInfo.markTaskId,
              taskResponse.taskInfo.phaseSubjectId,
              markTeacherId,
              schoolId,
              taskResponse.taskInfo.markLevel);
        }

        @Override
        public void onExceptionMark() {
          // In mode 2 (a remark opened from the records), the exception action leaves the remark
          // instead of submitting.
          if (fromType == 2) {
            quitRemark();

            return;
          }

          DialogUtils.showConfirmDialog(
              DetailActivity.this,
              R.string.exception_marked_tip,
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // A forced submit skips the viewed-images and step checks and sends mark status
                  // 0.
                  submitScore(true);
                }
              });
        }
      };

  /**
   * Message 0 shows the step index held in obj, and message 1 runs a normal submit. Returning
   * false lets Handler's own handleMessage run as well.
   */
  Handler messageHandler =
      new Handler(
          new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
              if (msg.what == 0) {
                int index = (Integer) msg.obj;

                showStep(index);
              } else if (msg.what == 1) {
                submitScore(false);
              }

              return false;
            }
          });

  private ScoreInputFragment.ScoreCallback keyboardListener =
      new ScoreInputFragment.ScoreCallback() {
        @Override
        public void onScoreSubmitted(float score, int index) {
          scoreText.setText(StringUtils.formatFloat(score));

          setScore(index, score);
        }

        @Override
        public void onStepCleared(int index) {
          scoreText.setText("");

          // -1 marks the step unscored, so showStep shows it blank again.
          setScore(index, -1.0F);
        }

        @Override
        public void onStepForward(int index) {
          showStep(index);
        }

        @Override
        public void onCommit() {
          // With zero or one sub-question there is no catalog to choose from, so committing
          // submits at once.
          int size = taskResponse.taskInfo.subQuestionInfos == null ? 0 : taskResponse.taskInfo.subQuestionInfos.size();

          if (size <= 1) {
            submitScore(false);

            return;
          }

          openSteps();
        }

        @Override
        public void onStepBackward(int index) {
          showStep(index);
        }

        @Override
        public void onScoreAutoAdvance(float score, int stepIndex) {
          // The score belongs to the step before stepIndex. It is shown first, and the move to
          // stepIndex follows 100 ms later. For example, stepIndex 3 stores and shows step 2, then
          // shows step 3.
          setScore(stepIndex - 1, score);

          showStep(stepIndex - 1);

          Message message = messageHandler.obtainMessage(0, stepIndex);

          messageHandler.sendMessageDelayed(message, 100L);
        }

        @Override
        public void onScoreAutoFinal(float score, int stepIndex) {
          setScore(stepIndex, score);

          showStep(stepIndex);

          // The last step's score is shown before the delayed message 1 submits it.
          messageHandler.sendEmptyMessageDelayed(1, 100L);
        }
      };

  /**
   * Writes one step's score. A null list, or an index at or past its end, changes nothing.
   */
  private void setScore(int index, float score) {
    if (taskResponse.taskInfo.subQuestionInfos != null) {
      if (taskResponse.taskInfo.subQuestionInfos.size() <= index) {
        return;
      }

      taskResponse.taskInfo.subQuestionInfos.get(index).markScoreStep = score;
    }
  }

  public static void start(
      Context context,
      TaskResponse data,
      int fromType,
      long markTeacherId,
      int schoolId) {
    Intent starter = new Intent(context, DetailActivity.class);

    starter.putExtra("extra_task_response", data);
    starter.putExtra("extra_from_type", fromType);
    starter.putExtra("extra_mark_teacher_id", markTeacherId);
    starter.putExtra("extra_school_id", schoolId);

    context.startActivity(starter);
  }

  private void restoreState(Bundle savedInstanceState) {
    // Reads back the same keys onSaveInstanceState writes. These restored values replace the ones
    // onCreate read from the intent.
    this.taskResponse = savedInstanceState.getParcelable("key_response");
    this.scoreType = ((ScoreType) savedInstanceState.getSerializable("key_score_type"));
    this.fromType = savedInstanceState.getInt("key_from_type");
    this.initialFromType = savedInstanceState.getInt("key_init_from_type");
    this.markTeacherId = savedInstanceState.getLong("key_mark_teacher_id");
    this.schoolId = savedInstanceState.getInt("key_school_id");
    this.startTime = savedInstanceState.getLong("key_start_time");
    this.keyboardVisible = savedInstanceState.getBoolean("key_show_keyboard");
    this.toolbarVisible = savedInstanceState.getBoolean("key_show_toolbar");
    this.loadedImageUris = savedInstanceState.getParcelableArrayList("key_image_loaded_uris");
  }

  /**
   * Installs a task reply. A reply without task info leaves the current task in place, and
   * finishes the screen only when it reports a task error.
   */
  private void applyTaskResponse(TaskResponse data) {
    if (!isDetailMissing(data)) {
      this.taskResponse = data;
      // The timer restarts, so consume measures time spent on this task alone.
      this.startTime = DateUtils.toMillis(new Date());

      resetScores();

      // The new task's images count as unviewed until the pager reports them again.
      this.loadedImageUris = null;

      this.keyboardFragment.setSteps(this.taskResponse.taskInfo.subQuestionInfos, true, isMarkingMode());

      this.toolbarFragment.setTaskData(data, true, this.fromType, this.initialFromType);

      setupViews();

      return;
    }

    if (data.isTaskError()) {
      finish();
    }
  }

  /**
   * Collects every step score and posts them with the task identifiers. The reply, when
   * successful, becomes the next task.
   */
  private void submitScore(boolean forceSubmit) {
    if ((!forceSubmit) && (!hasAllImagesLoaded())) {
      showNotFinishedTip();

      return;
    }

    if ((!forceSubmit) && (!validateScores())) {
      return;
    }

    ApiClient client = ApiHelper.getClient(this);

    if (client == null) {
      return;
    }

    if (!RxUtils.isDisposed(this.saveScoreDisposable)) {
      return;
    }

    if (this.taskResponse.taskInfo == null) {
      return;
    }

    // A forced (exception) submit always sends status 0; otherwise the task's own teacher mark
    // status is sent back.
    int markStatus = forceSubmit ? 0 : this.taskResponse.taskInfo.teacMarkStatus;

    int operationType = isMarkingMode() ? 2 : 1;

    // Elapsed millis as text. For example, start 1,000 and now 46,000 sends "45000".
    String consume = Long.toString(DateUtils.toMillis(new Date()) - this.startTime);

    StringBuilder scoreBuilder = new StringBuilder();

    int size = this.taskResponse.taskInfo.subQuestionInfos == null ? 0 : this.taskResponse.taskInfo.subQuestionInfos.size();

    // Joins scores in step order with commas. Steps 2.0, -1.0 and 3.5 give "2.0,-1.0,3.5".
    for (int i = 0; i < size; i++) {
      scoreBuilder.append(this.taskResponse.taskInfo.subQuestionInfos.get(i).markScoreStep);

      if (i != size - 1) {
        scoreBuilder.append(",");
      }
    }

    this.saveScoreDisposable =
        client.submitMark(
                this.taskResponse.taskInfo.markTaskId,
                markStatus,
                this.taskResponse.taskInfo.markTaskType,
                operationType,
                this.taskResponse.taskInfo.seNo,
                scoreBuilder.toString(),
                this.taskResponse.taskInfo.exceFlg,
                consume,
                this.taskResponse.taskInfo.jetId,
                this.taskResponse.taskInfo.testQuestionId,
                this.taskResponse.taskInfo.phaseSubjectId,
                this.taskResponse.taskInfo.secret,
                this.markTeacherId,
                this.schoolId,
                this.taskResponse.taskInfo.markLevel)
            .compose(RxUtils.<TaskResponse>ioToMainTransformer())
            .doOnSubscribe(
                new Consumer<Disposable>() {
                  @Override
                  public void accept(Disposable disposable) {
                    showProgress();
                  }
                })
            .subscribe(
                new Consumer<TaskResponse>() {
                  @Override
                  public void accept(TaskResponse response) throws ApiException {
                    if (response.isSuccess()) {
                      applyTaskResponse(response);

                      return;
                    }

                    // A task error closes the screen, and the throw still routes the message to
                    // the error consumer.
                    if (response.isTaskError()) {
                      finish();
                    }

                    throw response.toException();
                  }
                },
                new Consumer<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) {
                    hideProgress();
                    saveScoreDisposable = null;

                    // The application context is used because finish() may already have run above.
                    ApiHelper.handleError(App.getAppContext(), throwable);
                  }
                },
                new Action() {
                  @Override
                  public void run() {
                    hideProgress();
                    saveScoreDisposable = null;
                  }
                });
  }

  /**
   * Moves toolbar and keyboard to a step and shows its score. An unscored step (-1) or an index
   * past the list shows an empty score; only an existing step updates the keyboard's current
   * score.
   */
  private void showStep(int stepIndex) {
    this.toolbarFragment.setCurrentStep(stepIndex);
    this.keyboardFragment.setCurrentStep(stepIndex);

    if ((this.taskResponse.taskInfo.subQuestionInfos != null)
        && (this.taskResponse.taskInfo.subQuestionInfos.size() > stepIndex)) {
      SubQuestion step = this.taskResponse.taskInfo.subQuestionInfos.get(stepIndex);

      if (step.markScoreStep == -1.0F) {
        this.scoreText.setText("");
      } else {
        this.scoreText.setText(StringUtils.formatFloat(step.markScoreStep));
      }

      this.keyboardFragment.setCurrentScore(step.markScoreStep);

      return;
    }

    this.scoreText.setText("");
  }

  private boolean isDetailMissing(TaskResponse response) {
    return response.taskInfo == null;
  }

  private void onPageSelected(int index) {
    this.toolbarFragment.setCurrentPage(index);
  }

  private void toggleKeyboard() {
    if (this.keyboardVisible) {
      this.keyboardContainer.setVisibility(View.GONE);
      this.drawButton.setImageResource(R.drawable.ic_draw_out);
    } else {
      this.keyboardContainer.setVisibility(View.VISIBLE);
      this.drawButton.setImageResource(R.drawable.ic_draw_back);
    }

    this.keyboardVisible = (!this.keyboardVisible);
  }

  /**
   * Clears every step to -1 outside marking mode. In modes 1 and 2 the scores that arrived with
   * the task are kept.
   */
  private void resetScores() {
    if (!isMarkingMode()) {
      if ((this.taskResponse.taskInfo.subQuestionInfos != null)
          && (this.taskResponse.taskInfo.subQuestionInfos.size() != 0)) {
        for (SubQuestion question : this.taskResponse.taskInfo.subQuestionInfos) {
          question.markScoreStep = -1.0F;
        }
      }
    }
  }

  private boolean isMarkingMode() {
    return (this.fromType == 1) || (this.fromType == 2);
  }

  private void openSteps() {
    int size =
        this.taskResponse.imgInfos == null ? 0 : this.taskResponse.imgInfos.size();

    // Request code 101: result 101 selects a step and result 100 returns a new task, both handled
    // in onActivityResult.
    MarkStepsActivity.start(
        this,
        101,
        this.taskResponse,
        isMarkingMode(),
        this.startTime,
        this.markTeacherId,
        this.schoolId,
        hasAllImagesLoaded(),
        size);
  }

  private void quitRemark() {
    ApiClient client = ApiHelper.getClient(this);

    if (client == null) {
      return;
    }

    if (!RxUtils.isDisposed(this.quitRemarkDisposable)) {
      return;
    }

    // A screen opened in mode 1 requests type 2 when leaving a remark; any other starting mode
    // requests type 1.
    int type = this.initialFromType == 1 ? 2 : 1;

    this.quitRemarkDisposable =
        client.getTask(
                this.taskResponse.taskInfo.phaseSubjectId,
                this.taskResponse.taskInfo.markLevel,
                type,
                this.taskResponse.taskInfo.jetId,
                this.taskResponse.taskInfo.testQuestionId,
                this.markTeacherId,
                this.schoolId,
                "")
            .compose(RxUtils.<TaskResponse>ioToMainTransformer())
            .doOnSubscribe(
                new Consumer<Disposable>() {
                  @Override
                  public void accept(Disposable disposable) {
                    showProgress();
                  }
                })
            .subscribe(
                new Consumer<TaskResponse>() {
                  @Override
                  public void accept(TaskResponse response) throws ApiException {
                    if (response.isSuccess()) {
                      // The mode goes back to the starting one before the reply is applied, so
                      // resetScores and the fragments see the restored mode.
                      fromType = initialFromType;

                      applyTaskResponse(response);

                      return;
                    }

                    throw response.toException();
                  }
                },
                new Consumer<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) {
                    hideProgress();
                    quitRemarkDisposable = null;

                    ApiHelper.handleError(App.getAppContext(), throwable);

                    // If leaving the remark fails, the screen closes instead of staying on the
                    // remark task.
                    finish();
                  }
                },
                new Action() {
                  @Override
                  public void run() {
                    hideProgress();
                    quitRemarkDisposable = null;
                  }
                });
  }

  private void setupViews() {
    // The adapter hears of the new images before the pager moves to the toolbar page; a pager
    // moved while its page count changed unannounced throws. The page is read first, because the
    // refresh may clamp the pager to the new count and report that page to the toolbar.
    int page = this.toolbarFragment.getCurrentPage();

    this.imageAdapter.notifyDataSetChanged();

    this.imageViewPager.setCurrentItem(page);

    showStep(this.keyboardFragment.getCurrentStep());

    // The step catalog is disabled in AUTO_SCORE, where steps advance on their own.
    this.toolbarFragment.setCatalogEnabled(this.scoreType != ScoreType.AUTO_SCORE);

    if (this.keyboardVisible) {
      this.keyboardContainer.setVisibility(View.VISIBLE);
      this.drawButton.setImageResource(R.drawable.ic_draw_back);
    } else {
      this.keyboardContainer.setVisibility(View.GONE);
      this.drawButton.setImageResource(R.drawable.ic_draw_out);
    }

    if (!this.toolbarVisible) {
      getSupportFragmentManager().beginTransaction().hide(this.toolbarFragment).commit();
    } else {
      getSupportFragmentManager().beginTransaction().show(this.toolbarFragment).commit();
    }
  }

  /**
   * Records an image the pager reports as newly loaded. URIs are compared as strings, so the same
   * image reported twice counts once.
   */
  public void addLoadedImage(Uri uri, boolean isNewImage) {
    if (!isNewImage) {
      return;
    }

    if (this.loadedImageUris == null) {
      this.loadedImageUris = new ArrayList<>();
    }

    for (Uri existUri : this.loadedImageUris) {
      if (existUri.toString().equals(uri.toString())) {
        return;
      }
    }

    this.loadedImageUris.add(uri);
  }

  public void toggleToolbar() {
    if (this.toolbarVisible) {
      getSupportFragmentManager().beginTransaction().hide(this.toolbarFragment).commit();
    } else {
      getSupportFragmentManager().beginTransaction().show(this.toolbarFragment).commit();
    }

    this.toolbarVisible = (!this.toolbarVisible);
  }

  public void showNotFinishedTip() {
    // The message carries the task's total image count, 0 when the list is null.
    int size =
        this.taskResponse.imgInfos == null ? 0 : this.taskResponse.imgInfos.size();

    ToastUtils.showToast(this, getString(R.string.not_look_over_all_format, size));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Stores the new score type and also persists it through ScorePrefs as its int value, which
    // onCreate reads on the next fresh start.
    if ((requestCode == 100) && (resultCode == RESULT_OK)) {
      this.scoreType = ((ScoreType) data.getSerializableExtra("extra_score_type"));

      this.keyboardFragment.setScoreType(this.scoreType);

      this.toolbarFragment.setCatalogEnabled(this.scoreType != ScoreType.AUTO_SCORE);

      ScorePrefs.setScoreType(this, this.scoreType.getValue());

      if (this.scoreType == ScoreType.AUTO_SCORE) {
        // In AUTO_SCORE, a bad step before the current one is shown and named by its 1-based
        // number. If step index 1 holds -1 while the current step is 3, index is 2; step 1 is
        // shown and the toast says 2.
        int index = findFirstInvalidIndex();

        if (index > 0) {
          showStep(index - 1);

          ToastUtils.showToast(this, getString(R.string.auto_skip_step_format, index));
        }
      }
    } else if ((requestCode == 101) && (resultCode == 101)) {
      int index = data.getIntExtra("extra_selected_step", 0);

      showStep(index);
    } else {
      TaskResponse response;
      if ((requestCode == 101) && (resultCode == 100)) {
        response = data.getParcelableExtra("extra_task_response");

        applyTaskResponse(response);
      } else if ((requestCode == 102) && (resultCode == RESULT_OK)) {
        response = data.getParcelableExtra("extra_task_response");

        // Opening a remark switches to mode 2; quitRemark later restores initialFromType.
        this.fromType = 2;

        applyTaskResponse(response);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();

    if (intent == null) {
      finish();

      return;
    }

    this.taskResponse = intent.getParcelableExtra("extra_task_response");

    this.fromType = intent.getIntExtra("extra_from_type", 0);

    this.initialFromType = this.fromType;

    // -1 is the fallback for a missing teacher or school id.
    this.markTeacherId = intent.getLongExtra("extra_mark_teacher_id", -1L);

    this.schoolId = intent.getIntExtra("extra_school_id", -1);

    if (this.taskResponse == null) {
      finish();

      return;
    }

    // A fresh start validates the task and sets defaults. After recreation, restoreState supplies
    // every value, including the original start time.
    if (savedInstanceState == null) {
      if (isDetailMissing(this.taskResponse)) {
        finish();

        return;
      }

      resetScores();

      this.scoreType = ScoreType.valueOf(ScorePrefs.getScoreType(this));
      this.keyboardVisible = true;
      this.toolbarVisible = true;
      this.startTime = DateUtils.toMillis(new Date());
    } else {
      restoreState(savedInstanceState);
    }

    setContentView(R.layout.activity_detail);

    this.scoreText = ((TextView) findViewById(R.id.tv_score));

    this.keyboardContainer = ((FrameLayout) findViewById(R.id.container_keyboard));

    this.drawButton = ((ImageView) findViewById(R.id.iv_draw));

    this.drawButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            toggleKeyboard();
          }
        });

    this.imageViewPager = ((MultiTouchViewPager) findViewById(R.id.vp_image));

    // Keeps one page on each side of the current image alive.
    this.imageViewPager.setOffscreenPageLimit(1);

    this.imageAdapter = new ImagePagerAdapter(getSupportFragmentManager());

    this.imageViewPager.setAdapter(this.imageAdapter);

    this.imageViewPager.addOnPageChangeListener(
        new ViewPager.SimpleOnPageChangeListener() {
          @Override
          public void onPageSelected(int position) {
            super.onPageSelected(position);

            DetailActivity.this.onPageSelected(position);
          }
        });

    // New fragments are added only on a fresh start. After recreation the fragment manager has
    // restored them, and they are looked up by tag instead.
    if (savedInstanceState == null) {
      this.toolbarFragment =
          DetailToolbarFragment.newInstance(this.taskResponse, this.fromType, this.initialFromType);

      getSupportFragmentManager().beginTransaction()
          .add(R.id.container_toolbar, this.toolbarFragment, DetailToolbarFragment.TAG).commit();

      this.keyboardFragment =
          ScoreInputFragment.newInstance(
              this.taskResponse.taskInfo.subQuestionInfos,
              this.scoreType,
              isMarkingMode());

      getSupportFragmentManager().beginTransaction()
          .add(R.id.container_keyboard, this.keyboardFragment, ScoreInputFragment.TAG).commit();

      this.keyboardFragment.setSteps(
          this.taskResponse.taskInfo.subQuestionInfos,
          true,
          isMarkingMode());

      this.toolbarFragment.setTaskData(this.taskResponse, true, this.fromType, this.initialFromType);
    } else {
      this.keyboardFragment =
          ((ScoreInputFragment) getSupportFragmentManager().findFragmentByTag(ScoreInputFragment.TAG));
      this.toolbarFragment =
          ((DetailToolbarFragment) getSupportFragmentManager().findFragmentByTag(DetailToolbarFragment.TAG));

      this.keyboardFragment.setSteps(
          this.taskResponse.taskInfo.subQuestionInfos,
          false,
          isMarkingMode());

      this.toolbarFragment.setTaskData(this.taskResponse, false, this.fromType, this.initialFromType);
    }

    // Listeners are attached on both branches, because after recreation the fragments are
    // different instances.
    this.toolbarFragment.setListener(this.toolbarCallback);
    this.keyboardFragment.setScoreListener(this.keyboardListener);

    setupViews();
  }

  @Override
  protected void onDestroy() {
    // Disposing the pending requests stops their callbacks from touching views or finishing after
    // destroy.
    RxUtils.dispose(this.saveScoreDisposable);
    RxUtils.dispose(this.quitRemarkDisposable);
    RxUtils.dispose(this.loadImagesDisposable);

    super.onDestroy();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putParcelable("key_response", this.taskResponse);
    outState.putSerializable("key_score_type", this.scoreType);
    outState.putInt("key_from_type", this.fromType);
    outState.putInt("key_init_from_type", this.initialFromType);
    outState.putLong("key_mark_teacher_id", this.markTeacherId);
    outState.putInt("key_school_id", this.schoolId);
    outState.putLong("key_start_time", this.startTime);
    outState.putBoolean("key_show_keyboard", this.keyboardVisible);
    outState.putBoolean("key_show_toolbar", this.toolbarVisible);
    outState.putParcelableArrayList("key_image_loaded_uris", this.loadedImageUris);
  }

  /**
   * Refetches the task's image list. If the count changes, or no list existed before, the pager
   * jumps to the first page and the viewed images are cleared. For example, going from 3 images to
   * 4 resets; 3 to 3 keeps the page and the viewed set.
   */
  public void reloadImages() {
    ApiClient client = ApiHelper.getClient(this);

    if (client == null) {
      return;
    }

    if (!RxUtils.isDisposed(this.loadImagesDisposable)) {
      return;
    }

    if (this.taskResponse.taskInfo == null) {
      return;
    }

    this.loadImagesDisposable =
        client.getImages(
                this.taskResponse.taskInfo.seNo,
                this.taskResponse.taskInfo.jetId,
                this.taskResponse.taskInfo.testQuestionId)
            .compose(RxUtils.<ImgListResponse>ioToMainTransformer())
            .doOnSubscribe(
                new Consumer<Disposable>() {
                  @Override
                  public void accept(Disposable disposable) {
                    showProgress();
                  }
                })
            .subscribe(
                new Consumer<ImgListResponse>() {
                  @Override
                  public void accept(ImgListResponse response) throws ApiException {
                    // Throwing sends the server failure to the error consumer, which hides
                    // progress and reports it.
                    if (!response.isSuccess()) {
                      throw response.toException();
                    }
                    if ((response.isSuccess()) && (response.imgInfos != null)) {
                      boolean reset =
                          (DetailActivity.this.taskResponse.imgInfos == null)
                              || (DetailActivity.this.taskResponse.imgInfos.size() != response.imgInfos.size());

                      DetailActivity.this.taskResponse.imgInfos = response.imgInfos;

                      // The reset flag tells the toolbar whether the image list changed size.
                      DetailActivity.this.toolbarFragment.setTaskData(
                          DetailActivity.this.taskResponse, reset, DetailActivity.this.fromType, DetailActivity.this.initialFromType);

                      DetailActivity.this.imageAdapter.notifyDataSetChanged();

                      if (reset) {
                        DetailActivity.this.imageViewPager.setCurrentItem(0);

                        DetailActivity.this.loadedImageUris = null;
                      }
                    }
                  }
                },
                new Consumer<Throwable>() {
                  @Override
                  public void accept(Throwable throwable) {
                    hideProgress();
                    DetailActivity.this.loadImagesDisposable = null;
                    ApiHelper.handleError(DetailActivity.this, throwable);
                  }
                },
                new Action() {
                  @Override
                  public void run() {
                    hideProgress();
                    DetailActivity.this.loadImagesDisposable = null;
                  }
                });
  }

  public boolean validateScores() {
    if ((this.taskResponse.taskInfo.subQuestionInfos != null)
        && (this.taskResponse.taskInfo.subQuestionInfos.size() != 0)) {
      int size = this.taskResponse.taskInfo.subQuestionInfos.size();

      for (int i = 0; i < size; i++) {
        SubQuestion step = this.taskResponse.taskInfo.subQuestionInfos.get(i);

        // Each step score must be a whole multiple of its progreValue; with progreValue 0.5, 2.5
        // passes and 2.3 fails. A small tolerance lets 0.3 pass with 0.1, whose float remainder is
        // not exactly 0; a zero interval still fails.
        float multiple = step.markScoreStep / step.progreValue;
        if (!(Math.abs(multiple - Math.round(multiple)) < 0.001F)) {
          String msg;
          // With several steps the message names the failing step by its 1-based number; with one
          // step it names only the interval.
          if (size > 1) {
            msg =
                getString(
                    R.string.score_wrong_format_2,
                    i + 1,
                    StringUtils.formatFloat(step.progreValue));
          } else {
            msg =
                getString(
                    R.string.score_wrong_format_3,
                    StringUtils.formatFloat(step.progreValue));
          }

          ToastUtils.showToast(this, msg);

          return false;
        }
      }
    }

    return true;
  }

  /**
   * Returns true only when at least as many distinct images were reported loaded as the task has.
   * A task with no images, or no reported loads, returns false, and a normal submit then shows the
   * not-finished tip.
   */
  public boolean hasAllImagesLoaded() {
    if ((this.taskResponse.imgInfos != null) && (this.taskResponse.imgInfos.size() != 0)
        && (this.loadedImageUris != null) && (this.loadedImageUris.size() != 0)) {
      int loadedSize = this.loadedImageUris.size();

      int originSize = this.taskResponse.imgInfos.size();

      return originSize <= loadedSize;
    }

    return false;
  }

  /**
   * Returns the 1-based number of the first step, among those before the keyboard's current step,
   * whose score is negative or above its stepScore. Returns 0 when there is none, or when the list
   * is null.
   */
  private int findFirstInvalidIndex() {
    if (this.taskResponse.taskInfo.subQuestionInfos == null) {
      return 0;
    }

    for (int i = 0; i < this.keyboardFragment.getCurrentStep(); i++) {
      SubQuestion subQuestion = this.taskResponse.taskInfo.subQuestionInfos.get(i);

      if ((subQuestion.markScoreStep < 0.0F) || (subQuestion.markScoreStep > subQuestion.stepScore)) {
        return i + 1;
      }
    }

    return 0;
  }

  /**
   * The int value is what ScorePrefs stores. valueOf(int) maps it back, and any unknown number
   * falls back to KEYBOARD_SCORE.
   */
  public static enum ScoreType {
    KEYBOARD_SCORE(0),

    MANUAL_SCORE(1),

    AUTO_SCORE(2);

    final int value;

    ScoreType(int value) {
      this.value = value;
    }

    public int getValue() {
      return this.value;
    }

    public static ScoreType valueOf(int value) {
      switch (value) {
        case 0:
          return KEYBOARD_SCORE;
        case 1:
          return MANUAL_SCORE;
        case 2:
          return AUTO_SCORE;
      }

      return KEYBOARD_SCORE;
    }
  }

  /**
   * Builds one DetailFragment per image of the current task. It reads taskResponse each time, so a
   * replaced task shows after notifyDataSetChanged.
   */
  private class ImagePagerAdapter extends FragmentStatePagerAdapter {
    public ImagePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes every page rebuild on notifyDataSetChanged, so new image lists
      // replace the old fragments.
      return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
      ImageInfo info = DetailActivity.this.taskResponse.imgInfos.get(position);

      // An empty src gives the fragment a null URI.
      Uri uri = StringUtils.isEmpty(info.src) ? null : Uri.parse(info.src);

      return DetailFragment.newInstance(uri);
    }

    @Override
    public int getCount() {
      return DetailActivity.this.taskResponse.imgInfos == null ? 0 : DetailActivity.this.taskResponse.imgInfos.size();
    }
  }
}
