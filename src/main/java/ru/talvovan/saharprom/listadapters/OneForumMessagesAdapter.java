package ru.talvovan.saharprom.listadapters;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import ru.talvovan.saharprom.BaseActivity;
import ru.talvovan.saharprom.BaseFragment;
import ru.talvovan.saharprom.R;
import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.controllers.FontAdjustmentRepresentationController;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.ustr.StringEx;
import ru.talvovan.saharprom.ustr.StringEx.SimpleParse2;
import ru.talvovan.saharprom.utils.FlowLayout;
import ru.talvovan.saharprom.utils.FontController;
import ru.talvovan.saharprom.utils.OldCompat;
import ru.talvovan.saharprom.utils.RVSLog;
import ru.talvovan.saharprom.utils.ResImages;
import ru.talvovan.saharprom.utils.TextViewWithPostfix;
import ru.talvovan.saharprom.utils.UrlClickProcessController;

/**
 * List adapter for the messages of one forum topic. Rows reuse a view holder, and the width left
 * for the message text is computed before the item fills the row.
 */
public class OneForumMessagesAdapter extends BaseArrayAdapterWithUrls {
	private final BaseActivity context;
	private ArrayList<ForumMsgItemClass> forumMsgItems;
	private SignalForumMessageReadListener forumMessageReadLister;
	private OnClickListener onForumMsgClick;
	private OnClickListener onMsgPopupBtnClick;
	private OnClickListener onMsgAnswerBtnClick;
	private OnLongClickListener onReposterAvatarLongClick;
	private RVS.ID.List searchMsgIds;
	private HashMap<RVS.ID, RVS.ID.List> topicRelatedIDs;
	
	private View.OnClickListener onMsgBranchBtnClick;
	private View.OnClickListener onChangesForumMsgClick;
	private View.OnClickListener onMsgUserAvatarClick;
	private View.OnClickListener onMsgFirstReplyClick;
	private View.OnClickListener onTalvovanUrlClick;
	private View.OnLongClickListener onMenuLongClick;
	private MovementMethod cmmForLinks;
	public static final String SEARCH_MSG_COLOR = "#FFFF00";
	public static final String UNREAD_MSG_COLOR = "#E9FCEB";
	public ListView correspondingListView = null;
	public int displaySize = 0;
	private int quoteImgHeight = -1;

	/**
	 * These are computed once when the class loads, from dp values and the ForumMsgItemClass
	 * paddings. They do not follow later density or padding changes.
	 */
	private static int defLeftDelta = FontController.getPixelsFromDP(25, null) - ForumMsgItemClass.mainLayoutPaddingLeft-ForumMsgItemClass.mainLayoutPaddingRight;
	public static int defMinHeight = 2*FontController.getPixelsFromDP(5, null);

	/**
	 * These caches are static, keyed by drawable resource id, and shared by all instances.
	 */
	public static HashMap<Integer, Integer> ninePatchDeltaWidths = new HashMap();
	public static HashMap<Integer, Integer> ninePatchLeftWidths = new HashMap();

	/**
	 * Both getView and the constructor use this set without a null check.
	 */
	public HashSet<String> requestedUrls = new HashSet();	// не должно быть null
	
	/**
	 * Хранилище данных на изображения в форуме
	 */
	private HashMap<RVS.ID, String> forumMessageImages = new HashMap();
	/**
	 * обработчики событий от хранилища данных об изображениях в форумах
	 */
	private ImgUrlClickListener onImgUrlClick = null;
	public static interface ImgUrlClickListener {
		void doOnImgUrlClick(String url);
	}
	private ImgUrlsInfoSetter onImgUrlsInfoSet = null;
	public static interface ImgUrlsInfoSetter {
		void doOnImgUrlsInfoSet(int objType, int objID, ArrayList<String> urls);				
	}

	private BaseFragment ownFragment = null;
	
	private LayoutInflater inflater;
	

	/**
	 * интерфейс для лиснера который обрабатывает сигнал о том что сообщение прочитано
	 *
	 */
	public static interface SignalForumMessageReadListener {
		void oneForumMessageRead(boolean importantMsg);
	}
	

	public OneForumMessagesAdapter(BaseActivity context, ArrayList<ForumMsgItemClass> forumMsgItems, OnClickListener onForumMsgClick, 
			OnClickListener onMsgPopupBtnClick, OnClickListener onMsgAnswerBtnClick, OnClickListener onMsgBranchBtnClick,
			OnClickListener onChangesForumMsgClick, OnClickListener onMsgUserAvatarClick, OnClickListener onMsgFirstReplyClick, 
			OnLongClickListener onReposterAvatarLongClick, RVS.ID.List searchMsgIds, HashMap<RVS.ID, RVS.ID.List> topicRelatedIDs,
			SignalForumMessageReadListener forumMessageReadLister, OnClickListener onTalvovanUrlClick, View.OnLongClickListener onMenuLongClick,
			MovementMethod cmmForLinks, BaseFragment ownFragment) {
		super(context, R.layout.one_forum_msg_layout);
		
		this.context = context;
		// сохраним обработчики
		this.onForumMsgClick = onForumMsgClick;
		this.onMsgPopupBtnClick = onMsgPopupBtnClick;
		this.onMsgAnswerBtnClick = onMsgAnswerBtnClick;
		this.onMsgBranchBtnClick = onMsgBranchBtnClick;
		this.onChangesForumMsgClick = onChangesForumMsgClick;
		this.onMsgUserAvatarClick = onMsgUserAvatarClick;
		this.onMsgFirstReplyClick = onMsgFirstReplyClick;
		this.onReposterAvatarLongClick = onReposterAvatarLongClick;		
		
		// ссылки очищаем
		requestedUrls.clear();

		this.forumMsgItems = forumMsgItems;
				
		// запомним список таких сообщений, по которым в тексте сообщений надо 
		// обвести цветом найденные места
		this.searchMsgIds = searchMsgIds;

		// запомним список связей id топиков с ответами на них
		this.topicRelatedIDs = topicRelatedIDs;
		
		// подключим обработчик события "одно сообщение форума прочитано" 
		this.forumMessageReadLister = forumMessageReadLister;
		
		// обработчик клика на ссылке бизона
		this.onTalvovanUrlClick = onTalvovanUrlClick;
		
		// обработчик нажатия на ссылке с длительным удержанием
		this.onMenuLongClick = onMenuLongClick;
		
		// реализация обработки выделений ссылок
		this.cmmForLinks = cmmForLinks;
		
		// фрагмент, в котором это всё отображается
		this.ownFragment = ownFragment;
		
		// инициализируем инфлэйтер
		inflater = BaseActivity.getOwnLayoutInflater(context);
	}
	
	@Override
	public int getCount() {
		return forumMsgItems.size();
	}
	
	@Override
	public boolean areAllItemsEnabled() {
			// Returning false tells the ListView that some rows may not be enabled.
			return false;
	}

	
	@Override
	public Object getItem(int position) {
		// An out-of-range position is logged and returns null instead of throwing. getView relies
		// on that null.
		if ((position <0) || (position >=forumMsgItems.size())) {
			RVSLog.logError("OFMA", String.format("getItem !!! pos=%d size=%d", position, forumMsgItems.size()));
			return null;
			
		}
		return forumMsgItems.get(position);
	}
	
	private boolean isTextViewEllipsized(TextView tv) {
		if (tv==null) return false;
		Layout layout = tv.getLayout();
		if (layout==null) return false;
		int ellipsisCount = 0;
		// The ellipsis counts of all lines are summed, so an ellipsis on any line counts. A view
		// that has not been laid out yet has no Layout and reports false.
		for (int i=0; i < layout.getLineCount(); i++) {
			int lec = layout.getEllipsisCount(i);
			ellipsisCount +=lec;
		}
		return (ellipsisCount  > 0);
	}
	
	/**
	 * Добавить URL из строки (по одному на строку) в набор
	 */
	public static void addUrlStringToSet(HashSet<String> set, String infoSS) {
		// Nothing is added for a null set, a null string, or blank text.
		if ((set==null) || (infoSS==null) || (infoSS.trim().length()<=0)) return;
		SimpleParse2 sp = new SimpleParse2(infoSS);
		for (;;) {
			String url = sp.cutBeforeNextLine();
			// сигнал прекращения если нечего больше обработать
			if (url.trim().length()<=0) break;
			set.add(url);
		}
	}
	
	/**
	 * Получить строку с url списка в аргументе
	 */
	public static String urlSetToString(HashSet<String> infoSet) {
		StringBuilder sb = new StringBuilder();
		if ((infoSet != null) && (infoSet.size()>0)) {
			for(String val : infoSet) {
				// Each URL ends with CRLF, which addUrlStringToSet can split back. The order
				// follows HashSet iteration, which is unspecified.
				sb.append(String.format("%s\r\n", val));
			}
		}
		return sb.toString();
	}


	/**
	 * Возвращает true если топик (отвечающий за list) есть в наличии и хранятся какие-либо данные по его отражению
	 * @param objSerialID - ID, на который список ответов
	 * @param objNumID - номер, на который список ответов
	 */
	private boolean topicExistsAndHasItems(int objSerialID, int objNumID) {
		// A topic counts only if its id maps to a non-empty answer list. A missing map or an empty
		// map gives false.
		if ((topicRelatedIDs==null) || (topicRelatedIDs.size()==0)) return false;
		// получим список для objSerialID И objNumID
		RVS.ID.List listOfAnswers = topicRelatedIDs.get(new RVS.ID(objSerialID, objNumID));
		if ((listOfAnswers != null) && (listOfAnswers.size()!=0)) return true;
		return false;
	}

	
	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ForumMsgViewHolder vh;
		
		// подготовим элемент к отображению
		ForumMsgItemClass fmic = (ForumMsgItemClass) getItem(position);
		// When the position has no item, the row passed in is returned unchanged, and that row may
		// be null.
		if (fmic==null) {
			if ((position <0) || (position >=forumMsgItems.size())) {
				RVSLog.logError("OFMA", String.format("getItem=null !!! pos=%d size=%d", position, forumMsgItems.size()));					
			}
			return convertView;
		}
		
		View rowView;		
		
		if (convertView == null) {
			// в инициализации view будем использовать сохранение используемых в более глубинном контроле контролов
			// для того чтобы нам не тратить много времени на выборку их из иерархии.
			// Для этого используется viewHolder

			rowView= inflater.inflate(R.layout.one_forum_msg_layout, parent, false);
									
			ImageView userImage = (ImageView)rowView.findViewById(R.id.oneForumMsgUserImage);
			RelativeLayout reposterLayout = (RelativeLayout)rowView.findViewById(R.id.oneForumMsgReposterLayout); 
			ImageView reposterImage = (ImageView)rowView.findViewById(R.id.oneForumMsgReposterImage);
			ImageView reposterIcon = (ImageView)rowView.findViewById(R.id.oneForumMsgRepostIconImage);			
			LinearLayout dateLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgDateLayout);
			LinearLayout totalLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgMainLayout);
			LinearLayout actualMsgLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgActualLayout);
			LinearLayout lastLineLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgLastLineLayout);
			ImageView quoteImage  = (ImageView)rowView.findViewById(R.id.oneForumMsgQuoteImg);
			TextView dateText = (TextView)rowView.findViewById(R.id.oneForumMsgDate);
			LinearLayout msgContentTotalView  =(LinearLayout) rowView.findViewById(R.id.oneForumMsgContentTotalView);
			LinearLayout msgContentTopLine = (LinearLayout) rowView.findViewById(R.id.oneForumMsgContentTopLine);
			TextView msgContentSenderName = (TextView) rowView.findViewById(R.id.oneForumMsgContentSenderName); 
			ImageView msgContentImgTalvovanLink = (ImageView)  rowView.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
			ImageView msgContentImgPinned = (ImageView)  rowView.findViewById(R.id.oneForumMsgContentImgPinned);
			ImageView msgContentImgFavorite = (ImageView)  rowView.findViewById(R.id.oneForumMsgContentImgFavorite);			
			ImageView msgContentMenuImg = (ImageView)  rowView.findViewById(R.id.oneForumMsgContentMenuImg);
			ImageView msgContentDummyMenu = (ImageView)  rowView.findViewById(R.id.oneForumMsgDummyMenu);
			ImageButton msgContentMenuBtn = (ImageButton)  rowView.findViewById(R.id.oneForumMsgContentMenuBtn);
			LinearLayout msgContentQuoteView =(LinearLayout) rowView.findViewById(R.id.oneForumMsgContentQuoteView);
			ImageView msgContentQuoteLineImg = (ImageView) rowView.findViewById(R.id.oneForumMsgContentQuoteLineImg);			
			LinearLayout msgContentQuoteContent =(LinearLayout) rowView.findViewById(R.id.oneForumMsgContentQuoteContent);
			LinearLayout msgContentQuoteContentTopLine =(LinearLayout) rowView.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
			TextView msgContentQuoteSenderName = (TextView) rowView.findViewById(R.id.oneForumMsgContentQuoteSenderName);
			TextView msgContentQuoteTimeValue = (TextView) rowView.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
			TextView msgContentQuoteTextValue = (TextView) rowView.findViewById(R.id.oneForumMsgContentQuoteTextValue);			
			FlowLayout msgContentQuoteAttachments = (FlowLayout) rowView.findViewById(R.id.oneForumMsgContentQuoteAttachments);LinearLayout standardContentLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgStandardContentLayout);
			TextViewWithPostfix msgContentText = (TextViewWithPostfix) rowView.findViewById(R.id.oneForumMsgStandardContentTextView);
			ImageView msgContentDummyImg = (ImageView) rowView.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
			LinearLayout msgContentMoreLay = (LinearLayout) rowView.findViewById(R.id.oneForumMsgStandardContentMoreLay);
			ImageView msgContentMsgMoreImg = (ImageView) rowView.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
			FlowLayout msgContentAttachmentsLayout = (FlowLayout) rowView.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
			LinearLayout msgSpecialContentLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgSpecialContentLayout);
			LinearLayout msgSpecialContentTypeDateLayout = (LinearLayout) rowView.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
			ImageView msgSpecialContentTypeImage = (ImageView) rowView.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
			TextView msgSpecialContentTypeText = (TextView) rowView.findViewById(R.id.oneForumMsgSpecialContentTypeText);
			TextView msgSpecialContentDateText = (TextView) rowView.findViewById(R.id.oneForumMsgSpecialContentDateText);
			ImageView msgSpecialContentTitleImage = (ImageView) rowView.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
			TextView msgSpecialContentTitle = (TextView) rowView.findViewById(R.id.oneForumMsgSpecialContentTitleText);
			TextViewWithPostfix msgSpecialContentText = (TextViewWithPostfix) rowView.findViewById(R.id.oneForumMsgSpecialContentTextView);
			ImageView msgSpecialContentDummyImg = (ImageView) rowView.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
			RelativeLayout msgSpecialContentMoreLay = (RelativeLayout) rowView.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
			ImageView msgSpecialContentMsgMoreImg = (ImageView) rowView.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
			LinearLayout msgSpecialContentCommentLay = (LinearLayout) rowView.findViewById(R.id.oneForumMsgSpecialContentCommentLay);			
			TextView msgSpecialContentCommentText = (TextView) rowView.findViewById(R.id.oneForumMsgSpecialContentCommentText);
			LinearLayout msgContentAnswerLayout = (LinearLayout)rowView.findViewById(R.id.oneForumMsgContentAnswerView);
			ImageView msgContentAnswerLineImg = (ImageView) rowView.findViewById(R.id.oneForumMsgContentAnswerLineImg);
			LinearLayout msgContentAnswerContent = (LinearLayout) rowView.findViewById(R.id.oneForumMsgContentAnswerContent);
			TextView msgContentAnswerText = (TextView) rowView.findViewById(R.id.oneForumMsgContentAnswerTextValue);

			vh = new ForumMsgViewHolder();
			vh.userImage = userImage;
			vh.reposterLayout = reposterLayout;
			vh.reposterImage = reposterImage;
			vh.reposterIcon = reposterIcon;
			vh.dateLayout = dateLayout;
			vh.totalLayout = totalLayout;
			vh.actualMsgLayout = actualMsgLayout;
			vh.lastLineLayout = lastLineLayout;
			vh.quoteImage = quoteImage;
			vh.dateText = dateText;
			vh.msgContentTotalView = msgContentTotalView;
			vh.msgContentTopLine = msgContentTopLine;
			vh.msgContentSenderName = msgContentSenderName;
			vh.msgContentImgTalvovanLink = msgContentImgTalvovanLink;
			vh.msgContentImgPinned = msgContentImgPinned;
			vh.msgContentImgFavorite = msgContentImgFavorite;
			vh.msgContentMenuImg = msgContentMenuImg;
			vh.msgContentDummyMenu = msgContentDummyMenu;
			vh.msgContentMenuBtn = msgContentMenuBtn;
			vh.msgContentQuoteView = msgContentQuoteView;
			vh.msgContentQuoteLineImg = msgContentQuoteLineImg;
			vh.msgContentQuoteContent  = msgContentQuoteContent;
			vh.msgContentQuoteContentTopLine = msgContentQuoteContentTopLine;
			vh.msgContentQuoteSenderName = msgContentQuoteSenderName;
			vh.msgContentQuoteTimeValue = msgContentQuoteTimeValue;
			vh.msgContentQuoteTextValue = msgContentQuoteTextValue;
			vh.msgContentQuoteAttachments = msgContentQuoteAttachments;
			vh.standardContentLayout = standardContentLayout;
			vh.msgContentText = msgContentText;
			vh.msgContentDummyImg = msgContentDummyImg;
			vh.msgContentMoreLay = msgContentMoreLay;
			vh.msgContentMsgMoreImg = msgContentMsgMoreImg;
			vh.msgContentAttachmentsLayout = msgContentAttachmentsLayout;
			vh.msgSpecialContentLayout = msgSpecialContentLayout;
			vh.msgSpecialContentTypeDateLayout = msgSpecialContentTypeDateLayout;
			vh.msgSpecialContentTypeImage = msgSpecialContentTypeImage;
			vh.msgSpecialContentTypeText = msgSpecialContentTypeText;
			vh.msgSpecialContentDateText = msgSpecialContentDateText;
			vh.msgSpecialContentTitleImage = msgSpecialContentTitleImage;
			vh.msgSpecialContentTitle = msgSpecialContentTitle;
			vh.msgSpecialContentText = msgSpecialContentText;
			vh.msgSpecialContentDummyImg = msgSpecialContentDummyImg;
			vh.msgSpecialContentMoreLay = msgSpecialContentMoreLay;
			vh.msgSpecialContentMsgMoreImg = msgSpecialContentMsgMoreImg;
			vh.msgSpecialContentCommentLay = msgSpecialContentCommentLay;
			vh.msgSpecialContentCommentText = msgSpecialContentCommentText;
			vh.msgContentAnswerLayout = msgContentAnswerLayout;
			vh.msgContentAnswerLineImg = msgContentAnswerLineImg;
			vh.msgContentAnswerContent = msgContentAnswerContent;
			vh.msgContentAnswerText = msgContentAnswerText;
			rowView.setTag(vh);
		}
		else {
			// используем переданный view повторно
			rowView = convertView;
			vh = (ForumMsgViewHolder) rowView.getTag();
		}
		
		// availableWidth starts from displaySize, which stays 0 until the owner sets it. Each
		// later step subtracts the space taken by avatars and the bubble padding.
		int availableWidth = displaySize - defLeftDelta;
		
		// The parent-topic and answers flags are stored on the item before populateView, which
		// reads the item in the same call.
		boolean existsParentTopic = topicExistsAndHasItems(fmic.rootSerId, fmic.rootNumId);
		boolean existsAnswers = topicExistsAndHasItems(fmic.msgSerId, fmic.msgNumId);
		fmic.parentTopicExists = existsParentTopic;
		fmic.answersExist = existsAnswers;
		
		ImageView userImage = vh.userImage;
		
		TextView msgContentSenderName = vh.msgContentSenderName;
		
		RelativeLayout reposterLayout = vh.reposterLayout;
		ImageView reposterImage = vh.reposterImage;
		ImageView reposterIcon = vh.reposterIcon;

		// hAdded collects the heights of the avatar, reposter avatar and quote icon. At the end it
		// raises the row's minimum height above defMinHeight.
		int hAdded = 0;
		Drawable d = null;
		Drawable dDef = null;
		// With avatars turned off, the avatar views are hidden and neither their width nor their
		// height is counted.
		if (!ForumMsgItemClass.showAvatars()) {	
			// настройка отображения аватарок отключена(!!!) в настройках отображения всех списков 
			if (userImage != null) {
				userImage.setVisibility(View.GONE);
			}
			if (reposterLayout != null && reposterImage != null && reposterIcon!=null) {
				reposterLayout.setVisibility(View.GONE);
				reposterImage.setVisibility(View.GONE);
				reposterIcon.setVisibility(View.GONE);
			}
			
		}
		else {
			// получим автора сообщения: для специальных сообщений это особый автор, иначе отправитель
			Element sender;
			if (fmic.isMsgSpecial()) {
				sender = fmic.getSpecialAuthor(); 
			}
			else {
				sender = fmic.getSender(); 
			}
			RVS.actualizeElement(sender);
			d = Element.getAvatarForElement(sender);
			if (userImage != null) {
				dDef = ResImages.getDrawable("empty_source");
				// у специального сообщения тег выставляется даже без автора
				if ((sender!=null) || fmic.isMsgSpecial()) userImage.setTag(sender);
				if (sender==null) d =dDef;
				// Only the default avatar size is subtracted from the width, whatever the real
				// drawable is.
				availableWidth -= ResImages.getInstance().defWidth;
				hAdded += ResImages.getInstance().defHeight;
				userImage.setImageDrawable(d);
				if (onMsgUserAvatarClick!=null) userImage.setOnClickListener(onMsgUserAvatarClick);				
			}
			// автор репоста выводится только у специальных сообщений
			if (fmic.isMsgSpecial() && fmic.isMsgRepost()) {
				if ((reposterLayout != null) && (reposterImage != null) && (reposterIcon!=null)) {
					// здесь придется использовать layoutparams, чтобы указать положение вывода по-человечески
					if (onReposterAvatarLongClick!=null) {
						reposterLayout.setOnLongClickListener(onReposterAvatarLongClick);
						reposterImage.setOnLongClickListener(onReposterAvatarLongClick);
						reposterIcon.setOnLongClickListener(onReposterAvatarLongClick);				
					}
					if (onMsgUserAvatarClick!=null) {
						reposterLayout.setOnClickListener(onMsgUserAvatarClick);
						reposterImage.setOnClickListener(onMsgUserAvatarClick);
						reposterIcon.setOnClickListener(onMsgUserAvatarClick);						
					}
					// отобразим автора репоста
					Element sReposter = fmic.repostInfo.getReposterElement(); 
					RVS.actualizeElement(sReposter);
					Drawable dReposter = Element.getAvatarForElement(sReposter);
					dDef = ResImages.getDrawable("empty_source");
					if (sReposter==null) dReposter = dDef;					
					reposterLayout.setTag(fmic.repostInfo);
					reposterImage.setTag(fmic.repostInfo);
					reposterIcon.setTag(fmic.repostInfo);
					// установим размер репоста 
					int w = ResImages.getInstance().defWidth;
					int h = ResImages.getInstance().defHeight;
					// The reposter avatar is drawn at 75% of the default avatar size. Its icon is
					// half of that size, placed near the bottom-right of the avatar. For example,
					// with defWidth = defHeight = 80: w = h = 60, iw = ih = 30, left margin = (80
					// - (60 + 15)) / 2 = 2, and top margin = 60 - 30 = 30.
					w = (int) (w * 0.75f);
					h = (int) (h * 0.75f);
					//  для того чтобы после изменения размера вывод остался в правом нижнем углу, нужно указать layoutparams
					ResImages.setSizeToImg(reposterImage, w, h);
					reposterImage.setImageDrawable(dReposter);
					int iw = w / 2, ih = h / 2;
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.height = ih;
					layoutParams.width = iw;
					int imgLeftMarg = (int) ((ResImages.getInstance().defWidth - (w + iw / 2)) / 2);
					int imgTopMarg = h - ih;
					layoutParams.setMargins(imgLeftMarg, imgTopMarg, 0, 0);
					reposterIcon.setLayoutParams(layoutParams);
					hAdded += h;
				}
			}

			if (msgContentSenderName != null) {
				msgContentSenderName.setTag(sender);
				msgContentSenderName.setOnClickListener(onMsgUserAvatarClick);
			}
			if (reposterLayout != null) {
				// Visibility depends on isMsgRepost alone, but the reposter avatar is only filled
				// in for special reposts.
				reposterLayout.setVisibility(fmic.isMsgRepost() ? View.VISIBLE : View.GONE);
			}
		}

		
		LinearLayout dateLayout = vh.dateLayout;
		TextView dateText = vh.dateText;

		if ((dateLayout != null) && (dateText != null)) {
			// Font, color and text are set only for rows that start a new day. Other rows just
			// hide the date layout.
			if (fmic.isNewDay) {
				FontController.setDefaultTypefaceToView(dateText, null);
				FontController.setTextSizeToView(dateText, FontAdjustmentRepresentationController.getMessagesTextSPSize());
				dateText.setTextColor(Color.parseColor("#FFFFFF"));
				dateText.setText(StringEx.getViewDateAndTimeAsStr(fmic.dateBegin, true));
				FontController.invalidateCenterTextInView(dateText, null);
				dateText.setVisibility(View.VISIBLE);
			}
			dateLayout.setVisibility(fmic.isNewDay ? View.VISIBLE : View.GONE);
		}

		LinearLayout actualMsgLayout = vh.actualMsgLayout;
		if (actualMsgLayout != null) {
			// The old background is cleared before the new nine-patch is set.
			OldCompat.setBackground(actualMsgLayout, null);
			boolean isInSearch = isMsgItemInSearch(fmic);
			int resId = isInSearch ? R.drawable.search_incoming1 : R.drawable.incoming1;
			// An important message replaces the plain bubble, and the search variant of each
			// bubble is kept.
			if (fmic.isMsgImportant()) resId =  (isInSearch ? R.drawable.search_incoming_forum_important : R.drawable.incoming_forum_important); 
			NinePatchDrawable npd = (NinePatchDrawable) ResImages.safeGetDrawableFromResById(context, resId);
			OldCompat.setBackground(actualMsgLayout, npd);

			// Nine-patch padding is read once per drawable resource id and cached in static maps
			// shared by every adapter instance. Only the first row that uses a given background
			// pays for getPadding. If getPadding returns false, nothing is cached and the same
			// lookup is tried again on the next row.
			Integer deltaWidth = ninePatchDeltaWidths.get(resId);
			if (deltaWidth==null) {
				Rect padding = new Rect();
				if (npd.getPadding(padding)) {
					deltaWidth = Math.abs(padding.left) + Math.abs(padding.right);
					ninePatchDeltaWidths.put(resId, deltaWidth);
					// The cached left width is half the absolute left padding. For example,
					// padding.left = 20 gives 10.
					ninePatchLeftWidths.put(resId, (int) (Math.abs(padding.left) / 2));
				}
			}
			boolean hasDeltaWidth = deltaWidth != null;
			Integer leftWidth = ninePatchLeftWidths.get(resId);
			boolean hasLeftWidth = leftWidth!=null;
			// The negative left margin shifts the bubble left by the cached left width. When no
			// left width is cached, the margins of a reused row are left as they were.
			if (hasLeftWidth) {
				LayoutParams lpm = (LayoutParams) actualMsgLayout.getLayoutParams();
				lpm.setMargins(-leftWidth, lpm.topMargin, lpm.rightMargin, lpm.bottomMargin);
				actualMsgLayout.setLayoutParams(lpm);
			}

			// Worked example: availableWidth = 600, padding left 20 and right 10 give deltaWidth
			// 30 and leftWidth 10, so the text gets 600 - 30 + 10 = 580 px.
			int finalAvailableWidth = availableWidth - (hasDeltaWidth ?  deltaWidth :  0) +  (hasLeftWidth ?  leftWidth :  0);
			
			RVS.logForDevelopment("TEST_MARGIN", String.format("aw=%d", finalAvailableWidth));
			
			// Both callbacks are created lazily once and shared by all rows. The image-info
			// callback writes into forumMessageImages, which getInfoForRVSID reads.
			if (onImgUrlClick == null) onImgUrlClick = new ImgUrlClickListener() {
				@Override
				public void doOnImgUrlClick(String url) {
					UrlClickProcessController.processUrlClick(url, OneForumMessagesAdapter.this.context);
				}
			};
			if (onImgUrlsInfoSet == null) onImgUrlsInfoSet = new ImgUrlsInfoSetter() {
				@Override
				public void doOnImgUrlsInfoSet(int objType, int objID, ArrayList<String> urls) {
					// Negative ids are ignored. An empty or null URL list removes any stored entry
					// for that id.
					if ((objType<0) || (objID<0)) return; // отрицательные идентификаторы пропускаем
					RVS.ID id = new RVS.ID(objType, objID);
					if ((urls==null) || (urls.size()==0)) {
						forumMessageImages.remove(id);
						return;
					}
					StringBuilder sb = new StringBuilder();
					for(int cnt=0; cnt<urls.size(); cnt++) {
						// Example: urls [a, b] are stored as
						// "<img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>".
						String ts = String.format("img_url_%d", cnt);
						sb.append(String.format("<%s>%s</%s>", ts, urls.get(cnt), ts));
					}
					sb.append(String.format("<%s>%d</%s>", "img_count", urls.size(), "img_count"));
					String infoS = sb.toString();
					forumMessageImages.put(id, infoS);
				}
			}; 
			fmic.populateView(vh, finalAvailableWidth, onMsgPopupBtnClick, onMsgAnswerBtnClick, onMsgBranchBtnClick,
					onMsgFirstReplyClick, requestedUrls, onTalvovanUrlClick, onMenuLongClick, cmmForLinks, onImgUrlClick, onImgUrlsInfoSet, ownFragment);
			// the text of an edited post ("Последний раз редактировалось ...") opens its change history
			fmic.setTagAndClickForTalvovanLink(vh.msgContentText, fmic.isMsgModified(), onChangesForumMsgClick);
			LinearLayout msgContentTotalView = vh.msgContentTotalView;
			if (msgContentTotalView != null) {
				// populateView may leave a string of URLs, one per line, in this tag. The URLs are
				// merged into requestedUrls and the tag is cleared, so the same URLs are not
				// merged again when the row is reused.
				Object obj = msgContentTotalView.getTag(); 
				if ((obj!=null) && (obj instanceof  String)) {
					addUrlStringToSet(requestedUrls, (String) obj);
					msgContentTotalView.setTag(null);
				}				
			}
		}
		LinearLayout totalLayout = vh.totalLayout;
		if (totalLayout != null) {
			// A row uses the unread color if either unread check is true. Otherwise the color is
			// reset to transparent, so a reused row does not keep the unread tint.
			if (fmic.isMsgUnreaded() || fmic.needToShowUnread()) {
				totalLayout.setBackgroundColor(Color.parseColor(UNREAD_MSG_COLOR));
			} else {
				totalLayout.setBackgroundColor(0);
			}
		}
		
		
		ImageView quoteImage = vh.quoteImage;
		if (quoteImage != null) {
			quoteImage.setTag(fmic);
			quoteImage.setOnClickListener(onMsgAnswerBtnClick);
			// анализ необходимости отобрадения значка кавычки
			boolean needQuoteImg = fmic.canBeInteractedWith() && !fmic.isMsgSpecial();
			quoteImage.setVisibility(needQuoteImg ? View.VISIBLE : View.GONE);
			if (needQuoteImg) {
				// A negative value means not yet measured. The quote icon is measured once, and
				// that height is reused for every later row of this adapter.
				if (quoteImgHeight<0) {
					quoteImage.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					quoteImgHeight = quoteImage.getMeasuredHeight();
				}
				hAdded += quoteImgHeight;
			}
		}

		if (totalLayout != null) {
			// Set last, after every contribution to hAdded has been added.
			totalLayout.setMinimumHeight(defMinHeight + hAdded);
		}
		return rowView;
	}
	
	private void setForumMessageAsReadInFragment(boolean isMsgImportant) {
		if (forumMessageReadLister!=null) forumMessageReadLister.oneForumMessageRead(isMsgImportant);
	}
	
	public boolean isMsgItemInSearch(ForumMsgItemClass fmic) {
		if (fmic==null) return false;
		// searchMsgIds is dereferenced without a null check, so the constructor must receive a
		// list, even an empty one.
		if (searchMsgIds.size()==0) return false;
		return searchMsgIds.contains(fmic.msgSerId, fmic.msgNumId);
	}
	
	public static final class ForumMsgViewHolder {
		ImageView userImage;
		RelativeLayout reposterLayout; 
		ImageView reposterImage, reposterIcon;
		public LinearLayout actualMsgLayout;
		LinearLayout dateLayout, totalLayout, lastLineLayout;
		ImageView quoteImage;
		TextView dateText;
		LinearLayout msgContentTotalView, msgContentTopLine; 
		TextView msgContentSenderName;
		ImageView msgContentImgTalvovanLink, msgContentImgPinned, msgContentImgFavorite, msgContentMenuImg, msgContentDummyMenu;
		ImageButton msgContentMenuBtn;
		LinearLayout msgContentQuoteView;
		ImageView msgContentQuoteLineImg;
		LinearLayout msgContentQuoteContent, msgContentQuoteContentTopLine;		
		TextView msgContentQuoteSenderName, msgContentQuoteTimeValue, msgContentQuoteTextValue;
		FlowLayout msgContentQuoteAttachments;
		LinearLayout standardContentLayout;
		TextViewWithPostfix msgContentText;
		ImageView msgContentDummyImg;
		LinearLayout msgContentMoreLay;
		ImageView msgContentMsgMoreImg;
		FlowLayout msgContentAttachmentsLayout;
		LinearLayout msgSpecialContentLayout;
		LinearLayout msgSpecialContentTypeDateLayout;
		ImageView msgSpecialContentTypeImage;
		TextView msgSpecialContentTypeText, msgSpecialContentDateText;
		ImageView msgSpecialContentTitleImage;
		TextView msgSpecialContentTitle;
		TextViewWithPostfix msgSpecialContentText;
		ImageView msgSpecialContentDummyImg;
		RelativeLayout msgSpecialContentMoreLay;
		ImageView msgSpecialContentMsgMoreImg;
		LinearLayout msgSpecialContentCommentLay;
		TextView msgSpecialContentCommentText;
		LinearLayout msgContentAnswerLayout;
		ImageView msgContentAnswerLineImg;
		LinearLayout msgContentAnswerContent;
		TextView msgContentAnswerText;
	}

	/**
	 * With a null watcherInstance, the listener is taken from the view's tag. The tag is cleared
	 * in every case that does not throw. Exceptions are logged and not rethrown.
	 */
	private void removeListenerFromView(View view, OnGlobalLayoutListener watcherInstance) {
		if (view==null) return;
		try {
			if (watcherInstance==null) {
				Object obj =view.getTag();
				if ((obj!=null) && (obj instanceof OnGlobalLayoutListener)) {
					watcherInstance =(OnGlobalLayoutListener) obj;
				}
			} 
			if (watcherInstance != null) {
				
				// From API 16 the new removal method is used, and the deprecated one below that.
				if (RVS.isVersionValid(16)) {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(watcherInstance);
				}
				else {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(watcherInstance);
				}
			}
			view.setTag(null);
		}
		catch (Exception e) {
			 RVSLog.logExceptStackTrace(e);
		}
	}

	public void tryToSetItemRead(ForumMsgItemClass item, boolean visible) {
		if (item==null) return;
		// checkReadOnShow decides whether this show counts as a read. The listener is told only
		// when it returns true, and it is told whether the message is important.
		if (item.checkReadOnShow(visible)) {
			// сообщим о прочтении сообщения
			setForumMessageAsReadInFragment(item.isMsgImportant());
		}			
	}
	
	/**
	 * Счетчик вызовов метода beginUpdate минус счетчик вызовов метода endUpdate 
	 * Если 0 или меньше 0, значит обновление не идёт.  
	 */ 
	private int updateCount = 0;
	
	public void beginUpdate(String src) {
		// Calls are expected to be paired with endUpdate. Nesting raises the counter.
		updateCount++;
		RVS.logForDevelopment("fadapter", String.format("bu->%d > %s", updateCount, StringEx.strDef(src, "(null)")));
	}
	
	public void endUpdate(String src) {
		// An unpaired call can push the counter below zero. isUpdating then stays false until
		// enough beginUpdate calls bring it back above zero.
		updateCount--;
		RVS.logForDevelopment("fadapter", String.format("eu->%d > %s", updateCount, StringEx.strDef(src, "(null)")));
	}
	
	/**
	*	Вернет false в случае когда вызовов beginUpdate сделали столько же сколько endUpdate
	*/
	public boolean isUpdating() {
		return updateCount>0;
	}
	
	public void dropUpdate(String src) {
		// Resets the counter whatever the nesting depth was.
		updateCount =0;
		RVS.logForDevelopment("fadapter", String.format("du->0 > %s", StringEx.strDef(src, "(null)")));

	}

	public String getInfoForRVSID(RVS.ID rvsID) {
		// Returns the image info built by the image-info callback for this id, or null if none is
		// stored.
		if (rvsID==null) return null;
		// Получим данные об изображениях для сообщения
		return forumMessageImages.get(rvsID);
	}
	
}
