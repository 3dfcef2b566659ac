/*
 * Summarises a questionnaire before it is submitted. The QuesModel arrives in the "ques_data"
 * extra, and the screen shows how many questions are answered and pending, plus a bar whose width
 * follows the pending share. "Review again" opens the screen for the first unanswered question.
 * When that screen returns, its model replaces the held one and the counts are redone. The logo
 * and the back key both finish this screen and return the current model as RESULT_OK. If nothing
 * is pending at opening, a completion layout with a submit button is shown instead. Either submit
 * control restarts NavigationActivity as a fresh task.
 */
package com.brivafen.sitetracker.home;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.brivafen.sitetracker.BaseActivity;
import com.brivafen.sitetracker.R;
import com.brivafen.sitetracker.model.QuesModel;
import com.brivafen.sitetracker.utils.C;
import com.brivafen.sitetracker.utils.Utility;

public class SurveySubmitReviewActivity extends BaseActivity {

    String TAG="ReminderActivity";
    QuesModel quesModel;
    /**
     * Index of the question the review search starts after.
     */
    int nques;
    ActivityResultLauncher<Intent> launcher;
    /**
     * Number of unanswered questions, recomputed by countPendings whenever a model is loaded.
     */
    int pendings=0;
    /**
     * Fixed from the model passed in. countPendings walks indexes 0 to total-1 of whichever model
     * is held, so a returned model needs at least this many questions.
     */
    int total=0;

    TextView tv_answered,tv_pending,tv_title,tv_title2,tv_total;
    TextView tv_order_id,tv_all_answered;
    View vanswered,ll1, vtotal,bottom_bar;
    Button btn_submit;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_review_scan);
        vanswered=findViewById(R.id.vanswered);
        ll1=findViewById(R.id.ll1);
        tv_all_answered=findViewById(R.id.tv_all_answered);
        vtotal=findViewById(R.id.vtotal);
        tv_total=findViewById(R.id.tv_total);
        tv_answered=findViewById(R.id.tv_answered);
        tv_pending=findViewById(R.id.tv_pending);
        tv_title=findViewById(R.id.tv_title);
        tv_title2=findViewById(R.id.tv_title2);
        btn_submit=findViewById(R.id.btn_submit);
        bottom_bar=findViewById(R.id.bottom_bar);
        // The launching screen must supply ques_data, since the next line reads its question list
        // to fix total.
        quesModel=(QuesModel)getIntent().getSerializableExtra("ques_data");



        total=quesModel.questions.size();

        // nques is assigned only here, so the review-again search always starts from the first
        // question.
        nques=-1;
        tv_order_id=findViewById(R.id.tv_order_id);
        tv_order_id.setText(quesModel.WorkId);
        // pendings is counted here, and again from the model a reviewed question hands back.
        countPendings();

        // Hands the current model back, including answers changed during review, exactly as the
        // back key does.
        findViewById(R.id.iv_logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent mIntent = new Intent();
                mIntent.putExtra("ques_data",quesModel);
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });
        // Runs whenever the question screen returns. Without a model in the result, the counts
        // stay as they were but the bar is still redrawn.
        launcher =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        // The question screen hands back the model with the answers given there.
                        if (result.getData()!=null && result.getData().hasExtra("ques_data"))
                        {
                            quesModel=(QuesModel)result.getData().getSerializableExtra("ques_data");
                            countPendings();
                        }
                        setData();
                    }
                });

        // The completion layout is chosen once, from the count at opening. Answering the remaining
        // questions through review-again later only updates the numbers and the bar.
        if (pendings==0)
        {
            ll1.setVisibility(View.GONE);
            vanswered.setVisibility(View.GONE);
            tv_all_answered.setVisibility(View.VISIBLE);
            tv_title.setVisibility(View.INVISIBLE);
            tv_title2.setText("You've answered all "+total +" questions.");

            tv_total.setVisibility(View.GONE);
            bottom_bar.setVisibility(View.INVISIBLE);
            btn_submit.setVisibility(View.VISIBLE);
            // NEW_TASK with CLEAR_TASK empties the back stack, so neither this screen nor the
            // questionnaire can be returned to. No result is set for the caller.
            btn_submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utility.showToast("Survey completed successfully!", true);
                    Intent intent = new Intent(SurveySubmitReviewActivity.this, NavigationActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                }
            });
        }

        findViewById(R.id.vreview_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                int next=-1;
                // Finds the first unanswered question after nques. For example, answered flags
                // [true, false, false] with nques -1 give next 1. A list that is fully answered
                // leaves next at -1 and shows the toast.
                if (nques<total-1)
                {
                    for (int a=nques+1;a<total;a++)
                    {
                        if (!quesModel.questions.get(a).isAnswered)
                        {
                            next=a;
                            break;
                        }
                    }
                }

                if (next>=0)
                {
                    quesModel.onReview=true;
                    // C.getIntent chooses the question screen from the question's type. The model
                    // travels with onReview set, and the index travels as nques.
                    Intent intent=C.getIntent(SurveySubmitReviewActivity.this,quesModel.questions.get(next).type);
                    intent.putExtra("ques_data",quesModel);
                    intent.putExtra("nques",next);
                    launcher.launch(intent);
                }
                else
                {
                    Utility.showToast("No pending questions!", false);
                }
            }
        });
        findViewById(R.id.vsubmit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utility.showToast("Survey completed successfully!", true);
                Intent intent = new Intent(SurveySubmitReviewActivity.this, NavigationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // vtotal.getWidth() is 0 until the first layout pass, which would make the bar's margin 0.
        // The first setData is therefore posted 800 ms after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setData();
            }
        },800);


    }

    /**
     * Counts into pendings the questions of the model that are not answered yet.
     */
    void countPendings()
    {
        // Starts from zero so that a model handed back is counted afresh rather than added to the
        // old count.
        pendings=0;
        for (int a=0;a<total;a++)
        {
            if (!quesModel.questions.get(a).isAnswered)
            {
                pendings++;
            }
        }
    }

    public void setData()
    {
        tv_total.setText("Total "+total);
        tv_pending.setText(pendings+"");
        tv_answered.setText(""+(total-pendings));
        FrameLayout.LayoutParams layoutParams=(FrameLayout.LayoutParams)vanswered.getLayoutParams();
        // The end margin leaves room for the pending share of the full bar's width. For example, a
        // 300 px bar with 2 of 10 pending gives a margin of 60, so the answered part spans 240 px.
        // Multiplying before dividing keeps small shares from truncating to 0, and the total check
        // avoids dividing by zero.
        layoutParams.setMarginEnd(total > 0 ? vtotal.getWidth()*pendings/total : 0);
        vanswered.setLayoutParams(layoutParams);
    }

    @Override
    public void onBackPressed() {

        // Returns the possibly updated model so the caller keeps any answers given during review.
        Intent mIntent = new Intent();
        mIntent.putExtra("ques_data",quesModel);
        setResult(RESULT_OK,mIntent);
        finish();
    }
}
