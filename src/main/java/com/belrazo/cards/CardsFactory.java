/*
 * Turns card JSON into a vertical LinearLayout of component views. createItemView parses a bare
 * JSON array into ComponentEntity objects, while createFeedView and createDetailView map a
 * CardsEntity object and take its data list; every path ends in getLayout. getLayout keeps the
 * components whose view matches the requested mode, limits feed mode to two of them plus a View
 * more row, and builds each view by switching on the component id. The branding color is a static
 * value shared by every caller through its getter and setter.
 */
package com.belrazo.cards;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belrazo.cards.Util.CardsDef;
import com.belrazo.cards.component.TripleButtonComponent;
import com.belrazo.cards.component.TitleOnlyComponent;
import com.belrazo.cards.component.Ratio16x9Component;
import com.belrazo.cards.component.ColoredButtonComponent;
import com.belrazo.cards.component.Ratio4x3Component;
import com.belrazo.cards.component.SingleButtonComponent;
import com.belrazo.cards.component.Ratio3x4Component;
import com.belrazo.cards.component.DualButtonComponent;
import com.belrazo.cards.component.SquareComponent;
import com.belrazo.cards.component.ButtonWithIconComponent;
import com.belrazo.cards.component.ButtonWithIconsComponent;
import com.belrazo.cards.component.ButtonListComponent;
import com.belrazo.cards.component.QuickRepliesView;
import com.belrazo.cards.component.TitleTextComponent;
import com.belrazo.cards.component.TitleLinesComponent;
import com.belrazo.cards.component.TwoColumnComponent;
import com.belrazo.cards.component.AmountVariationComponent;
import com.belrazo.cards.component.TitleAmountComponent;
import com.belrazo.cards.component.UnreadBadgeComponent;
import com.belrazo.cards.component.CurrencyAmountComponent;
import com.belrazo.cards.component.BrandedAmountComponent;
import com.belrazo.cards.component.BrandedCurrencyComponent;
import com.belrazo.cards.component.StockQuoteComponent;
import com.belrazo.cards.component.ImageTitleSubtitleComponent;
import com.belrazo.cards.component.TitleSubtitleComponent;
import com.belrazo.cards.component.ImageSubtitleComponent;
import com.belrazo.cards.component.TitleComponent;
import com.belrazo.cards.component.ImageTitleComponent;
import com.belrazo.cards.entity.CardsEntity;
import com.belrazo.cards.entity.ComponentEntity;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class CardsFactory {

  /**
   * Static, so one value serves all callers; it is 0 until setBrandingColor runs.
   */
  private static int sBrandingColor;

  /**
   * Create item view
   * @param context
   * @param json  String
   * @param interactive boolean
   * @param actionListener  CardsFactoryActionListener
   * @return {@link LinearLayout}
   */
  public static View createItemView(Context context,String json, boolean interactive,CardsFactoryActionListener actionListener){
    JsonParser parser = new JsonParser();
    // The root must be a JSON array: malformed text makes the parser throw, and an object or
    // primitive root makes getAsJsonArray throw IllegalStateException.
    JsonArray cardNodeList = parser.parse(json).getAsJsonArray();
    Gson cardMapper = new Gson();
    ArrayList<ComponentEntity> componentEntities = new ArrayList<>();
    for (JsonElement node:cardNodeList){
      // A JSON null element maps to a null entity, which getLayout skips.
      ComponentEntity componentEntity = cardMapper.fromJson(node,ComponentEntity.class);
      componentEntities.add(componentEntity);
    }
    // This path always builds feed mode, so more than two kept components are cut to two plus the
    // View more row.
    return getLayout(context,"feed",interactive,actionListener,componentEntities);
  }

  /**
   * Get Layout view
   * @param context {@link Context}
   * @param json {@link String}
   * @param view {@link String}
   * @param interactive {@link Boolean}
   * @param actionListener {@link CardsFactoryActionListener}
   * @return {@link LinearLayout}
   */
  private static View createView(Context context,String json,String view, boolean interactive,CardsFactoryActionListener actionListener ){
    Gson cardMapper = new Gson();
    // Here the JSON is one object mapped to CardsEntity, and only its getData list reaches
    // getLayout.
    CardsEntity cardsEntity = cardMapper.fromJson(json, CardsEntity.class);
    return getLayout(context,view,interactive,actionListener,cardsEntity.getData());
  }

  /**
   * Return a layer of cardsEntity
   * @param context {@link Context}
   * @param view {@link String}
   * @param interactive {@link Boolean}
   * @param actionListener {@link CardsFactoryActionListener}
   * @param data {@link List<ComponentEntity>}
   * @return {@link LinearLayout}
   */
  @NonNull
  private static LinearLayout getLayout(Context context, String view, boolean interactive, CardsFactoryActionListener actionListener, List<ComponentEntity> data) {
    // Vertical, so components stack top to bottom in list order.
    LinearLayout linearLayout = new LinearLayout(context);
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    // Filters by view mode: a component marked feed is kept only in feed mode, one marked detail
    // only in detail mode, and one with a null or empty view in both; any other view value drops
    // it.
    List<ComponentEntity> list = new ArrayList<>();
    for (ComponentEntity componentEntity : data) {
      if(componentEntity == null)
        continue;
      String viewStr = componentEntity.getView();
      if(!TextUtils.isEmpty(viewStr)){
        // Since && binds tighter than ||, this reads as two complete pairs: both feed, or both
        // detail.
        if(TextUtils.equals(viewStr,"feed") && TextUtils.equals(view,"feed")
        ||TextUtils.equals(viewStr,"detail") && TextUtils.equals(view,"detail")){
          list.add(componentEntity);
          continue;
        }
      }else {
        // no view specified, the component is shown in every view
        list.add(componentEntity);
        continue;
      }
    }
    boolean bShowViewMore = false;
    // Example: five kept components in feed mode become the first two and set the flag; detail
    // mode is never capped. The cap comes before the id lookup, so if one of those two has an
    // unknown id only one component appears above View more.
    if (TextUtils.equals(view, "feed") && list.size() > 2) {
      list = list.subList(0, 2);
      bShowViewMore = true;
    }
    // Counts views actually added, not list positions, so whichever view is added first gets no
    // top margin even if earlier entries were skipped.
    int index = 0;
    View childView;
    // Resolved once and used both between components and above the View more row.
    int margin = context.getResources().getDimensionPixelSize(R.dimen.cards_margin_small);
    for (ComponentEntity componentEntity : list) {
      if(componentEntity == null)
        continue;
      // The id must be non-null, since a switch on a null String throws NullPointerException.
      String id = componentEntity.getId();
      // Constructor shapes differ by group: AA1 through AI1 take the action listener along with
      // mode and interactive flag, AQ1 and the B and H ids take mode and flag without the
      // listener, and the M ids take only the entity and listener, ignoring mode and the
      // interactive flag.
      switch (id){
        case "AA1":
          childView = new TripleButtonComponent(context,componentEntity,view,interactive,actionListener);
          break;
        case "AD1":
          childView = new ColoredButtonComponent(context,componentEntity,view,interactive,actionListener);
          break;
        case "AE1":
          childView = new SingleButtonComponent(context,componentEntity,view,interactive,actionListener);
          break;
        case "AF1":
          childView = new DualButtonComponent(context,componentEntity,view,interactive,actionListener);
          break;
        case "AG1":
          childView = new ButtonWithIconComponent(context,componentEntity,view,interactive,actionListener);
          break;
        case "AH1":
          childView = new ButtonWithIconsComponent(context,componentEntity,view,interactive,actionListener);
          break;
        case "AI1":
          childView = new ButtonListComponent(context,componentEntity,view,interactive,actionListener);
          break;
        case "AQ1":
          childView = new QuickRepliesView(context,componentEntity,view,interactive);
          break;
        case "BA1":
          childView = new TitleTextComponent(context,componentEntity,view,interactive);
          break;
        case "BB1":
          childView = new TitleLinesComponent(context,componentEntity,view,interactive);
          break;
        case "BC1":
          childView = new TwoColumnComponent(context,componentEntity,view,interactive);
          break;
        case "BD1":
          childView = new AmountVariationComponent(context,componentEntity,view,interactive);
          break;
        case "BE1":
          childView = new TitleAmountComponent(context,componentEntity,view,interactive);
          break;
        case "BE4":
          childView = new UnreadBadgeComponent(context,componentEntity,view,interactive);
          break;
        case "BF1":
          childView = new CurrencyAmountComponent(context,componentEntity,view,interactive);
          break;
        case "BG1":
          childView = new BrandedAmountComponent(context,componentEntity,view,interactive);
          break;
        case "BH1":
          childView = new BrandedCurrencyComponent(context,componentEntity,view,interactive);
          break;
        case "BI1":
          childView = new StockQuoteComponent(context,componentEntity,view,interactive);
          break;
        case "HA1":
          childView = new ImageTitleSubtitleComponent(context,componentEntity,view,interactive);
          break;
        case "HB1":
          childView = new TitleSubtitleComponent(context,componentEntity,view,interactive);
          break;
        case "HC1":
          childView = new ImageSubtitleComponent(context,componentEntity,view,interactive);
          break;
        case "HD1":
          childView = new TitleComponent(context,componentEntity,view,interactive);
          break;
        case "HE1":
          childView = new ImageTitleComponent(context,componentEntity,view,interactive);
          break;
        case "HF1":
          childView = new TitleOnlyComponent(context,componentEntity,view,interactive);
          break;
        case "MA1":
          childView = new Ratio16x9Component(context,componentEntity,actionListener);
          break;
        case "MB1":
          childView = new Ratio4x3Component(context,componentEntity,actionListener);
          break;
        case "MC1":
          childView = new Ratio3x4Component(context,componentEntity,actionListener);
          break;
        case "MD1":
          childView = new SquareComponent(context,componentEntity,actionListener);
          break;
        default:
          // An unrecognized id builds nothing, and the entry is skipped without using a margin or
          // an index.
          childView = null;
          break;
      }
      if(childView != null){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first added view sits flush at the top; each later one gets the
        // cards_margin_small gap above it.
        if(index==0){
          params.setMargins(0,0,0,0);
        } else {
          params.setMargins(0,margin,0,0);
        }
        childView.setLayoutParams(params);
        linearLayout.addView(childView);
        index++;
      }
    }

    if (bShowViewMore) {
      // create view more item, if view is "feed" and the item count > 2, that need show view more item.
      View fp = LayoutInflater.from(context).inflate(R.layout.layout_ak_1, null, false);
      if (fp != null) {
        // The layout must hold a TextView with id text_view, which receives the View more label.
        TextView link = (TextView) fp.findViewById(R.id.text_view);
        link.setText(context.getString(R.string.View_more));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,margin,0,0);
        fp.setLayoutParams(params);
        linearLayout.addView(fp);
      }
    }
    return linearLayout;
  }

  /**
   * Same feed-mode layout for an already-built entity list, with no JSON parsing.
   */
  public static View createItemView(Context context, ArrayList<ComponentEntity> data, boolean interactive, CardsFactoryActionListener cardsFactoryActionListener) {
    return getLayout(context,"feed",interactive,cardsFactoryActionListener,data);
  }

  /**
   * Creates the detail view of the given cards data.
   * @param context {@link Context} context
   * @param json String
   * @param interactive boolean
   * @param listener {@link CardsFactoryActionListener}
   * @return {@link LinearLayout}
   */
  public static View createDetailView(Context context,String json, boolean interactive,CardsFactoryActionListener listener) {
    // Detail mode leaves out components marked feed and never adds the View more row.
    return createView(context,json,"detail",interactive,listener);
  }

  /**
   * Creates the feed view of the given cards data.
   * @param context {@link Context} context
   * @param json String
   * @param interactive boolean
   * @param listener {@link CardsFactoryActionListener}
   * @return {@link LinearLayout}
   */
  public static View createFeedView(Context context, String json, boolean interactive,CardsFactoryActionListener listener) {
    return createView(context,json,"feed",interactive,listener);
  }

  /**
   * Listener
   */
  public interface CardsFactoryActionListener {
    void onVideoPlayButtonClick(View view,String url);
    void onActionPerform(CardsDef.ButtonType type, String data);
    void setFileImageView(ImageView imageView,String fileId);
    void onQuickReplyClick(String title, String value);
  }

  /**
   * Nothing in this class reads the value; it only stores it for others.
   */
  public static int getsBrandingColor() {
    return sBrandingColor;
  }

  /**
   * Changing it affects every later caller of getsBrandingColor, since the field is static.
   */
  public static void setBrandingColor(int sBrandingColor) {
    CardsFactory.sBrandingColor = sBrandingColor;
  }

}
