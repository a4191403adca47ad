/*
 * Coordinates ValueAnimators so that animators with the same cycle length start on shared time
 * boundaries. addAnimator picks a start time aligned to the first registration of that duration
 * and stores it in animatorsSchedule. update counts due animators, posts RM_UPDATE_ANIMATIONS
 * through RVSHandler and re-posts itself on FastThread for the next future start. Each activity
 * keeps a ListForActivity, and synchronizeActivityListWithSchedule starts that list's due
 * animators and removes them from the schedule. Both maps are accessed under the
 * durationAndStartTimes lock.
 */
package ru.talvovan.saharprom.utils;

import android.animation.Animator;
import android.animation.ValueAnimator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.talvovan.saharprom.ContactsMainMenuActivity;

public class AnimationController {
	public static final String USER_MESSAGES_BOTTOM_SMALL_ICON_ANIMATION = "USER_MESSAGES_BOTTOM_SMALL_ICON_ANIMATION";
	public static final String USER_MESSAGES_TOP_ICON_ANIMATION = "USER_MESSAGES_TOP_ICON_ANIMATION";
	public static final String FORUM_MESSAGES_BOTTOM_SMALL_ICON_ANIMATION = "FORUM_MESSAGES_BOTTOM_SMALL_ICON_ANIMATION";
	public static final String FORUM_MESSAGES_TOP_ICON_ANIMATION = "FORUM_MESSAGES_TOP_ICON_ANIMATION";
	
	
	/**
	 * Per-activity registry of animators by string id; cachedAnimators mirrors the map's values
	 * for quick membership checks.
	 */
	public static class ListForActivity {
		public HashMap<String, ValueAnimator> currentAnimatorsAndIds = new HashMap<String, ValueAnimator> ();
		public HashSet<ValueAnimator> cachedAnimators = new HashSet<ValueAnimator> (); //for contains 
		
		public void addAnimator(String strid, ValueAnimator animator, long duration) {
			if (animator == null) {
				return;
			}
			// An id that is already present keeps its animator; the new one is neither stored nor
			// scheduled.
			if (currentAnimatorsAndIds.get(strid) != null) {
				return;
			}
			
			currentAnimatorsAndIds.put(strid, animator);
			cachedAnimators.add(animator);
			AnimationController.addAnimator(animator, duration);
		}
		
		public ValueAnimator getAnimatorByStringId(String strid) {
			return currentAnimatorsAndIds.get(strid);
		}
		
		public void removeAnimator(String strid) {
			ValueAnimator animator = currentAnimatorsAndIds.remove(strid);
			if (animator != null) {
				cachedAnimators.remove(animator);
				cancelAnimator(animator);
			}
		}
		
		public boolean containsAnimator(ValueAnimator animator) {
			if (animator == null) {
				return false;
			}
			return cachedAnimators.contains(animator);
		}
		
		/**
		 * Matches by identity and returns the string "null" when the animator is absent.
		 */
		public String getIdByAnimator(ValueAnimator animator) {
			if (animator == null) {
				return "null";
			}
			for (java.util.Map.Entry<String, ValueAnimator> entry : currentAnimatorsAndIds.entrySet()) {
				if (entry != null) {
					if (animator == entry.getValue()) {
						return entry.getKey();
					}
				}
			}
			
			return "null";
		}
		
		public void removeAll() {
			// Batching makes each cancelAnimator defer its update, so the schedule is re-evaluated
			// once at the end.
			beginUpdate();
			try {
				cachedAnimators.clear();
				ValueAnimator animator;
				for (java.util.Map.Entry<String, ValueAnimator> entry : currentAnimatorsAndIds.entrySet()) {
					if (entry == null) {
						continue;
					}
					
					animator = entry.getValue();
					if (animator == null) {
						continue;
					}
					
					cancelAnimator(animator);
				}
				
				currentAnimatorsAndIds.clear();
			} finally {
				endUpdate();
			}
		}
	}
	
	public static AnimationController getInstance() {
		if (instance == null) {
			instance = new AnimationController();
		}
		return instance;
	}
	
	/**
	 * Start time in ms of the first animator of each cycle duration; entries are never removed
	 * here, so later animators of that duration stay in phase with it.
	 */
	public static HashMap<Long, Long> durationAndStartTimes = new HashMap<Long, Long>(); //synch with 'sync object' animatorsSchedule
	/**
	 * Pending start time in ms per animator; an entry is removed when the animator is started or
	 * cancelled.
	 */
	public static HashMap<ValueAnimator, Long> animatorsSchedule = new HashMap<ValueAnimator, Long>();
	private static AnimationController instance;
	
    public static TimerTask updateTimerTask = null;
    public static Runnable updateTimerRunnable = null;
	public static Timer timer = null;
	
	public static void beginUpdate() {
		updateCount++;
	}
	
	public static void endUpdate() {
		updateCount--;
		// Runs one deferred update if any update was requested during the batch.
		if (updateCount <= 0) {
			updateCount = 0;
			if (changeCount > 0) {
				changeCount = 0;
				update();
			}
		}
	}
	public static int updateCount = 0;
	public static int changeCount = 0;
	
	private AnimationController() {
		
	}
	
	public static int timerStartCount = 0; 
	
	public static void startTimer(long delay) {
		timer = null;
		
		timer = new Timer();
		// Runs update once after delay ms, using a new TimerTask.
		timer.schedule(getUpdateTimerTask(), delay);
	}
	
	public static void stopTimer() {
		timer = null;
	}
	
	public static long getAnimationCycleTime(ValueAnimator animator) {
		if (animator != null) {
			// SmallIconAnimator reports its total cycle time; other animators use their plain
			// duration.
			if (animator instanceof ContactsMainMenuActivity.SmallIconAnimator) {
				ContactsMainMenuActivity.SmallIconAnimator smallIconAnimator = (ContactsMainMenuActivity.SmallIconAnimator)animator;
				return smallIconAnimator.getTotalCycleTime();			
			} else {
				return animator.getDuration();
			}
		}

		return 0;
	}
	
	public static void addAnimator(ValueAnimator animator, long animationTime) { //in ms
		getInstance();
		
		if (animator == null) {
			return;
		}
		
		Long startTime = durationAndStartTimes.get(animationTime);
		long currentTime = System.currentTimeMillis();
		
		synchronized (durationAndStartTimes) {
			// The first animator of a duration starts at now + 1 and fixes the phase. A stored 0
			// is treated like a missing entry but is not overwritten.
			if (startTime == null || startTime == 0) { //run immediate animator with added period - after change lenta
				Long firstStartTime = currentTime + 1; //add 1 because left closed right opened interval semantics
				if (startTime == null) {
					durationAndStartTimes.put(animationTime, firstStartTime);
				}
				startTime = firstStartTime;
			} else {
				if (animationTime != 0) {
					// Moves to the next boundary strictly after now: with base 1000, duration 300
					// and now 1750, 750/300 = 2, plus 1 gives 3, so the start is 1900. A now of
					// exactly 1600 also gives 1900.
					startTime = startTime
							+ ((int) ((currentTime - startTime) / animationTime) + 1) * animationTime;
				} else {
					// A zero duration gives start time 0, which update treats as already due.
					startTime = 0l;
				}
			}
			
			// add or rewrite applicated animator 
			animatorsSchedule.put(animator, startTime);
		}
		
		//schedule all animators by animation cycle time
		update();
	}
	
	public static void cancelAnimator(Animator animator) { //need Android animator type - supertype of ValueAnimator
		getInstance();
		
		if (animator == null) {
			return;
		}
		
		Long existingStartTime;
		synchronized (durationAndStartTimes) {
			existingStartTime = animatorsSchedule.remove(animator);
			// Re-evaluates only when the animator was actually scheduled.
			if (existingStartTime != null) {
				update();
			}
		}
	}
	
	public static void update() { //post start of due time animators, and schedule next update for future animations
		// Inside a batch the request is only counted, so endUpdate can run it later.
		if (updateCount > 0) {
			changeCount++;
			return;
		}
		
		getInstance();
		
		long currentTime;
		long minTimeOfFutureAnimations = 0;
		int startedAnimations = 0;
		synchronized (durationAndStartTimes) {
			currentTime = System.currentTimeMillis();
			Animator animator;
			Long startTime;
			
			for (java.util.Map.Entry<ValueAnimator, Long> entry : animatorsSchedule.entrySet()) {
				if (entry == null) {
					continue;
				}
				animator = entry.getKey();
				startTime = entry.getValue();
				if (animator == null || startTime == null) {
					continue;
				}

				// Tracks the earliest future start; entries at or before now are counted as due.
				if (startTime > currentTime) {
					if (minTimeOfFutureAnimations == 0) {
						minTimeOfFutureAnimations = startTime;
					} else {
						if (minTimeOfFutureAnimations > startTime) {
							minTimeOfFutureAnimations = startTime;
						} 
					}
				} else {
					++startedAnimations;
				}
			}
		}

		if (startedAnimations > 0) {
			// The current time travels as the message object, so the receiver can use it to judge
			// which starts are due.
			RVSHandler.post(RVSHandler.RM_UPDATE_ANIMATIONS, 0, 0, Long.valueOf(currentTime));
		}
		
		if (minTimeOfFutureAnimations == 0) {
			return; // don't need run timer
		}
		
		long delay = minTimeOfFutureAnimations - currentTime;
		// Delay is at least 1 ms: a next start of 5000 with now 4800 re-checks after 200 ms.
		FastThread.addTaskPostpone(getUpdateTimerRunnable(), (int) Math.max(delay, 1));
	}
	
    public static TimerTask getUpdateTimerTask() {
        // A new task is built on every call, since a TimerTask can be scheduled only once.
        updateTimerTask = new TimerTask() {
            @Override
            public void run() {
            	AnimationController.update();
            }
        };
        
        return updateTimerTask;
    }
	
	public static Runnable getUpdateTimerRunnable() {
		// One shared runnable is reused for every postponed update.
		if (updateTimerRunnable == null) {
			updateTimerRunnable = new Runnable() {
				@Override
				public void run() {
					AnimationController.update();
				}
			};
		}
        
        return updateTimerRunnable;
    }

    public static int synchronizeActivityListWithSchedule(long currentime, ListForActivity list) {
    	if (list == null) {
    		return 0;
    	}
    	
    	AnimationController.getInstance();
    	
		Animator animator;
		Long startTime;
		
		int startedAnimations = 0;
		
		synchronized (durationAndStartTimes) {
			Iterator<java.util.Map.Entry<ValueAnimator, Long>> siteratot = animatorsSchedule.entrySet().iterator(); //start due animators of this activity list and remove them from the schedule
			while(siteratot.hasNext()) {
				java.util.Map.Entry<ValueAnimator, Long> entry = siteratot.next();
				animator = entry.getKey();	
				if (animator == null) {
					continue;
				}

				startTime = entry.getValue();
				// Animators that are not yet due, or that belong to other lists, stay in the
				// schedule.
				if (startTime > currentime) {
					continue;
				}

				if (list != null) {
					if (list.containsAnimator((ValueAnimator) animator)) {
						System.currentTimeMillis();
						// Removal goes through the iterator so the loop stays valid, and the
						// animator cannot be started twice.
						animator.start();
						++startedAnimations;
						siteratot.remove();
					}
				}
			}
		}
		
		return startedAnimations;
	}

}
