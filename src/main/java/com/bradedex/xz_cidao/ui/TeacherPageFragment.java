/*
 * Shows one teacher's avatar, name and feature text, sized by a type flag. newInstance stores the
 * teacher and type in the arguments, onCreate reads them back, and onCreateView binds them into
 * the inflated layout and makes the card open the teacher's detail. bindTeacher repeats the same
 * binding on an existing view for a different teacher or size. When PracticeHolder reports empty,
 * onCreateView returns the bare layout with no data and no click handler.
 */
package com.bradedex.xz_cidao.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.xz_cidao.R;
import com.bradedex.xz_cidao.module.LessonGoodManager;
import com.bradedex.xz_cidao.tool.AppUtils;
import analytics.PracticeHolder;

public class TeacherPageFragment extends Fragment {
	private LessonGoodManager.Teacher teacher;
	/**
	 * 0 selects the small avatar with 10sp and 7sp text; any other value selects the big avatar
	 * with 15sp and 11sp text.
	 */
	int type = 0;
	/**
	 * Null until onCreateView runs; bindTeacher only stores its values while this is null.
	 */
	View rootView;

	/**
	 * Keeping the values in the arguments lets the framework restore them when it recreates the
	 * fragment, and onCreate reads them back from there.
	 */
	public static TeacherPageFragment newInstance(LessonGoodManager.Teacher teacher, int type) {
		TeacherPageFragment f = new TeacherPageFragment();
		
		Bundle args = new Bundle();
		args.putParcelable("teacher", teacher);
		args.putInt("type", type);
		
		f.setArguments(args);
		return f;
	}

	/**
	 * Before the view exists only the fields are set; if onCreate runs afterwards and arguments
	 * exist, it replaces them. The click handler is not reattached here, but it reads the teacher
	 * field at click time, so after a rebind it opens the new teacher.
	 */
	public void bindTeacher(LessonGoodManager.Teacher teacher, int type) {
		this.teacher = teacher;
		this.type = type;
		if (rootView==null) return;

		ImageView teacherAvatarImageView;
		TextView teacherNameTextView;
		TextView teacherFeatureTextView;

		teacherAvatarImageView = (ImageView)rootView.findViewById(R.id.teacherAvatarImageView);
		teacherNameTextView = (TextView)rootView.findViewById(R.id.teacherNameTextView);
		teacherFeatureTextView = (TextView)rootView.findViewById(R.id.teacherFeatureTextView);

		// teacher must be non-null, and its avatar value is turned into a drawable resource id by
		// AppUtils.
		teacherAvatarImageView.setImageResource(AppUtils.getDrawableId(teacher.avatar));
        teacherNameTextView.setText(teacher.name);
        teacherFeatureTextView.setText(teacher.feature);
        
        // The existing params object is edited and then set back below, which applies the new
        // avatar size.
        ViewGroup.LayoutParams params = teacherAvatarImageView.getLayoutParams();
        
        if (type == 0) {
        	params.width  = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_width);
            params.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_height);
            
            // Sizes are given in sp, so the text follows the user's font scale.
            teacherNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            teacherFeatureTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        } else {
        	params.width  = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_width);
            params.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_height);
            
            teacherNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            teacherFeatureTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        
        teacherAvatarImageView.setLayoutParams(params);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Arguments are null when the fragment is built without newInstance; teacher then stays
		// null and type stays 0.
		Bundle args = getArguments();
	    if (args != null) {
	    	teacher = (com.bradedex.xz_cidao.module.LessonGoodManager.Teacher) args.getParcelable("teacher");
	    	type = args.getInt("type");
	    }
	}
	
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    rootView = inflater.inflate(
	            R.layout.fragment_package_teacher_page, container, false);
	    
	    // Returns before any lookups, so the views keep their layout defaults and the card has no
	    // click handler.
	    if (PracticeHolder.isEmpty()) {
		    return rootView;
	    }
	    
	    ImageView teacherAvatarImageView;
	    TextView teacherNameTextView;
	    TextView teacherFeatureTextView;
	    
	    teacherAvatarImageView = (ImageView)rootView.findViewById(R.id.teacherAvatarImageView);
	    teacherNameTextView = (TextView)rootView.findViewById(R.id.teacherNameTextView);
	    teacherFeatureTextView = (TextView)rootView.findViewById(R.id.teacherFeatureTextView);
	    // From here on teacher must be non-null, or binding fails.
	    teacherAvatarImageView.setImageResource(AppUtils.getDrawableId(teacher.avatar));
	    
	    final ViewGroup teacherViewGroup = (ViewGroup)rootView.findViewById(R.id.teacherViewGroup);
        
        teacherNameTextView.setText(teacher.name);
        teacherFeatureTextView.setText(teacher.feature);
        
        ViewGroup.LayoutParams params = teacherAvatarImageView.getLayoutParams();
        
        if (type == 0) {
        	params.width  = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_width);
            params.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_height);
            
            teacherNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            teacherFeatureTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        } else {
        	params.width  = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_width);
            params.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_height);
            
            teacherNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            teacherFeatureTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }
        
        teacherAvatarImageView.setLayoutParams(params);
        

        // The listener reads the fragment's current teacher field when clicked rather than a copy
        // taken now.
        teacherViewGroup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				LessonGoodManager.showTeacherDetail(teacher);
			}
        });
        
	    return rootView;
	}
}
