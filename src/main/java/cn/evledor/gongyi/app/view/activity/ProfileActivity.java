/*
 * Shows and edits the signed-in user's profile (avatar, name, gender, age, self-introduction) and
 * links to other screens. Every row sends its clicks to the single onClick switch, which opens an
 * edit dialog or another activity. Each edit updates the on-screen text at once and then calls the
 * matching ProfilePresenter update method. The presenter fills all fields through
 * onHostInfoUpdated after fillUserInfo is called in onViewDidLoad, and a new avatar comes back
 * from ImagePickerActivity in onActivityResult under REQUEST_PICK.
 */
package cn.evledor.gongyi.app.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.evledor.gongyi.R;
import cn.evledor.gongyi.app.base.BaseActivity;
import cn.evledor.gongyi.app.content.ImageDisplay;
import cn.evledor.gongyi.app.content.imagepicker.ImagePickerActivity;
import cn.evledor.gongyi.app.content.imageviewer.ImageViewerActivity;
import cn.evledor.gongyi.app.model.User;
import cn.evledor.gongyi.app.presenter.ProfilePresenter;
import cn.evledor.gongyi.app.presenter.impl.ProfilePresenterImpl;
import cn.evledor.gongyi.app.utils.DialogUtils;
import cn.evledor.gongyi.app.utils.UserUtils;
import cn.evledor.gongyi.app.view.ProfileView;
import cn.evledor.gongyi.app.widget.OnActionListener;
import cn.evledor.gongyi.app.widget.OnDatePickerListener;
import cn.evledor.gongyi.app.widget.OnEditAdaptor;
import cn.evledor.gongyi.app.widget.Titlebar;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ProfileActivity
        extends BaseActivity<ProfilePresenter>
        implements ProfileView, View.OnClickListener
{

    /**
     * Request code that onActivityResult checks to tell the image picker's result apart from any
     * other result.
     */
    private static final int REQUEST_PICK = 1;
    /**
     * Read once from the system property of that name when the class loads, using the built-in
     * default when the property is unset.
     */
    private static final String APP_STORY_URL = System.getProperty("gongyi.story.url", "http://welfare.example/intro/view");

    private ImageView mIvAvatar;
    private TextView mTvName;
    private TextView mTvGender;
    private TextView mTvAge;
    private TextView mTvSelfIntro;

    @Override
    protected int onInitLayout() {
        return R.layout.activity_profile;
    }

    @Override
    protected void onInitToolbar(@Nullable Titlebar toolbar) {
        assert toolbar != null;
        toolbar.setTitle(R.string.mine);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        View v;
        v = findViewById(R.id.btn_avatar);
        assert v != null;
        v.setOnClickListener(this);
        // The avatar image lies inside the avatar row but has its own listener, so tapping the
        // image opens the viewer while tapping the rest of the row offers a new avatar.
        mIvAvatar = (ImageView) v.findViewById(R.id.iv_avatar);
        mIvAvatar.setOnClickListener(this);
        ViewGroup btn;
        btn = (ViewGroup) findViewById(R.id.btn_name);
        assert btn != null;
        btn.setOnClickListener(this);
        // Each row is a ViewGroup whose second child is the value text; reordering a row's
        // children breaks these casts.
        mTvName = (TextView) btn.getChildAt(1);
        btn = (ViewGroup) findViewById(R.id.btn_gender);
        assert btn != null;
        btn.setOnClickListener(this);
        mTvGender = (TextView) btn.getChildAt(1);
        btn = (ViewGroup) findViewById(R.id.btn_age);
        assert btn != null;
        btn.setOnClickListener(this);
        mTvAge = (TextView) btn.getChildAt(1);
        btn = (ViewGroup) findViewById(R.id.btn_self_intro);
        assert btn != null;
        btn.setOnClickListener(this);
        mTvSelfIntro = (TextView) btn.getChildAt(1);
        // 公益时长
        findViewById(R.id.btn_welfare_duration).setOnClickListener(this);
        findViewById(R.id.btn_app_story).setOnClickListener(this);
        // 我的项目
        findViewById(R.id.btn_my_projects).setOnClickListener(this);
        // 设置
        findViewById(R.id.btn_settings).setOnClickListener(this);
    }

    @Override protected ProfilePresenter onInitPresenter() {
        return new ProfilePresenterImpl(this);
    }

    @Override
    protected void onViewDidLoad() {
        getPresenter().fillUserInfo();
    }

    @Override
    public void onClick(View v) {
        // Ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.btn_avatar:
                showChangeAvatarOptions();
                break;
            case R.id.iv_avatar:
                ImageViewerActivity.viewImage(this, getPresenter().getUserAvatar());
                break;
            case R.id.btn_name:
                showNameInput();
                break;
            case R.id.btn_gender:
                showGenderPicker();
                break;
            case R.id.btn_age:
                showAgePicker();
                break;
            case R.id.btn_self_intro:
                showSelfIntroInput();
                break;
            case R.id.btn_welfare_duration:
                showActivity(MyWelfareDurationActivity.class, false);
                break;
            case R.id.btn_app_story:
                WebViewActivity.showUrl(this, APP_STORY_URL);
                break;
            case R.id.btn_my_projects:
                showActivity(MyProjectsActivity.class, false);
                break;
            case R.id.btn_settings:
                showActivity(SettingsActivity.class, false);
                break;
        }
    }

    private void showAgePicker() {
        Calendar initCal = getPresenter().getBirthdate();
        // With no stored birthdate, the picker opens 22 years before the current date.
        if (initCal == null) {
            initCal = Calendar.getInstance();
            initCal.add(Calendar.YEAR, -22);
        }
        DialogUtils.showDatePickerDialog(this, "选择生日", initCal, new OnDatePickerListener() {
            @Override
            public void onDatePicked(Calendar pickedCal) {
                Date pickedCalTime = pickedCal.getTime();
                // Only the derived age is shown and sent to the presenter; the picked date itself
                // is not kept.
                int age = UserUtils.getAge(pickedCalTime);
                mTvAge.setText(String.format(Locale.getDefault(), "%d岁", age));
                getPresenter().updateAge(age);
            }
        });
    }

    private void showGenderPicker() {
        DialogUtils.showBottomDialog(this, R.array.gender_options, new OnActionListener() {
            @Override
            public void onAction(View v, int actionIndex) {
                // Option 0 shows male and any other option female; the presenter receives
                // actionIndex + 1, so option 0 sends 1 and option 1 sends 2, which
                // onHostInfoUpdated reads back as female.
                mTvGender.setText((actionIndex == 0) ? R.string.gender_male : R.string.gender_female);
                getPresenter().updateGender(actionIndex + 1);
            }
        });
    }

    private void showNameInput() {
        // The text currently shown becomes the dialog's starting value.
        String oldVal = mTvName.getText().toString();
        DialogUtils.showTopEditDialog(this, "更改姓名", oldVal, "未设置",
                new OnEditAdaptor() {
                    @Override
                    public void onSubmit(String value) {
                        mTvName.setText(value);
                        getPresenter().updateName(value);
                    }
                });
    }

    private void showSelfIntroInput() {
        String oldVal = mTvSelfIntro.getText().toString();
        DialogUtils.showTopEditDialog(this, "自我介绍", oldVal, "未设置",
                new OnEditAdaptor() {
                    @Override
                    public boolean onCheckValid(String value) {
                        // Accepts fewer than 140 characters with no line break, so 139 characters
                        // pass and 140 fail. The check runs before trimming, so trailing spaces
                        // count toward the limit.
                        return value.length() < 140 && !value.contains("\n");
                    }

                    @Override
                    public void onSubmit(String value) {
                        // Trimmed before both the display and the update, so the two always match.
                        value = value.trim();
                        mTvSelfIntro.setText(value);
                        getPresenter().updateSelfIntro(value);
                    }
                });
    }

    private void showChangeAvatarOptions() {
        // Any chosen action opens the picker, since actionIndex is not checked.
        DialogUtils.showBottomDialog(this, "更换头像", new OnActionListener() {
            @Override
            public void onAction(View v, int actionIndex) {
                // ProfileActivity.this is passed so the picker's result returns to this activity's
                // onActivityResult.
                ImagePickerActivity.pickSingleImage(ProfileActivity.this, REQUEST_PICK);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results for other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_PICK) {
            List<String> photos = ImagePickerActivity.resolveData(data);
            // Only the first path is used, and it is shown locally before the upload is started.
            String avatar = photos.get(0);
            ImageDisplay.showPath(mIvAvatar, avatar);
            getPresenter().uploadAvatar(avatar);
        }
    }

    @Override
    public void onHostInfoUpdated(User host) {
        ImageDisplay.showUrlAdjustView(mIvAvatar, host.getAvatar());
        mTvName.setText(host.getNickname());
        // A sex value of 2 shows female; any other value shows male.
        mTvGender.setText(host.getSex() == 2 ? R.string.gender_female : R.string.gender_male);
        mTvAge.setText(String.format(Locale.getDefault(), "%d岁", host.getAge()));
        mTvSelfIntro.setText(host.getSelf_intro());
    }
}
