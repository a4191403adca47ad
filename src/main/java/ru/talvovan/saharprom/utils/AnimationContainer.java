/*
 * Loads view animations from resources by integer id and caches them in a static map.
 * getAnimationById returns the shared cached instance unless a fresh one is asked for; an unknown
 * id yields null and nothing is cached for it.
 */
package ru.talvovan.saharprom.utils;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;

import ru.talvovan.saharprom.ApplicationCustom;
import ru.talvovan.saharprom.R;

public class AnimationContainer {

	public static final int ALARM_CLOCK_ANIMATION = 0;
	public static final int PENCIL_TYPING_ANIMATION = 1;

	private static HashMap<Integer, Object> animations = new HashMap<Integer, Object>();

	private static Object createAnimationById(int id) {
		if (id == ALARM_CLOCK_ANIMATION) {
			return (AnimationUtils.loadAnimation(ApplicationCustom
					.getAppContext(), R.anim.alarm_clock));
		} else if (id == PENCIL_TYPING_ANIMATION) {
			return (AnimationUtils.loadAnimation(ApplicationCustom.getAppContext(), R.anim.pencil_typing));
		}

		return null;
	}

	public static Object getAnimationById(int id) {
		return getAnimationById(id, false);
	}

	public static Object getAnimationById(int id, boolean createNewAnimation) {
		if (createNewAnimation) {
			return createAnimationById(id);
		}

		Object anim = animations.get(id);
		if (anim == null) {
			anim = createAnimationById(id);
			if (anim != null) {
				animations.put(id, anim);
			}
		}
		
		return anim;
	}

	public static Animation getAlarmClockAnimation(
			boolean createNewAnimation) {
		return (Animation) getAnimationById(ALARM_CLOCK_ANIMATION,
				createNewAnimation);
	}
	
	/**
	 * Unlike the pencil getter, this no-argument getter always builds a new animation instead of
	 * reusing the cached one.
	 */
	public static Animation getAlarmClockAnimation() {
		return getAlarmClockAnimation(true);
	}
	
	public static Animation getPencilTypingAnimation() {
		return (Animation) getAnimationById(PENCIL_TYPING_ANIMATION);
	}
}
