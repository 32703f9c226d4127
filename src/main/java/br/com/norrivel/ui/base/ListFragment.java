/*
 * A RecyclerView list base whose subclasses supply a row view, a row binder and a per-page
 * request. It fetches page 1 on load() and fetches the next page when the user scrolls within four
 * positions of the end. Adapter position 0 always holds the header built by buildHeader, followed
 * by one row per item or by a single empty-state cell. fetch's callbacks share a generation
 * counter and ignore any response to a request made before the latest page-1 request. standardRow,
 * fillRow and addBadge give subclasses a ready card row whose child views are kept in a Row tag.
 */
package br.com.norrivel.ui.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import br.com.norrivel.core.Api;
import br.com.norrivel.core.Icons;
import br.com.norrivel.core.Json;

import com.google.android.material.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/** Paginated, infinite-scrolling list with a debounced search in the header. */
public abstract class ListFragment extends BaseFragment {

  /**
   * View types from getItemViewType; EMPTY can only occur at position 1, and only while items is
   * empty.
   */
  private static final int HEADER = 0;
  private static final int ROW = 1;
  private static final int EMPTY = 2;

  protected RecyclerView recycler;
  protected LinearLayout header; // override buildHeader() to add fields
  /**
   * Loaded objects in arrival order; each one sits at adapter position index + 1 because the
   * header takes position 0.
   */
  protected final List<JsonObject> items = new ArrayList<>();
  /**
   * Trimmed search text, written by searchField's debounced callback just before it calls load().
   */
  protected String busca = "";

  private Adapter adapter;
  /**
   * Last page number reported by the server and the total page count; both start at 1, and scroll
   * loading stops once page reaches numPages.
   */
  private int page = 1;
  private int numPages = 1;
  /**
   * Set by every fetch and cleared by its non-stale callbacks; while true, scroll events start no
   * further request.
   */
  private boolean loadingMore;
  private int generation; // stale results guard
  /**
   * Error detail, set only when a request fails while items is empty, and cleared by any
   * successful response.
   */
  private String emptyText; // shown instead of the standard empty state
  /**
   * Bound to the main looper, so the delayed search and load() run on the UI thread.
   */
  private final Handler debounce = new Handler(Looper.getMainLooper());

  protected abstract View createRow(ViewGroup parent);

  protected abstract void bindRow(View row, JsonObject item, int position);

  /**
   * Builds the request for a 1-based page; fetch reads "results", "page" and "num_pages" from its
   * response.
   */
  protected abstract Api.Req request(int page);

  /** Tap / long-press on a data row. */
  protected void onItemClick(JsonObject item) {}

  /**
   * The adapter's long-click listener returns true after calling this, so the long press is always
   * consumed.
   */
  protected void onItemLongClick(JsonObject item) {}

  /** Message + icon shown when the list has no results and no error. */
  protected String emptyMessage() {
    return "Nenhum registro encontrado.";
  }

  protected String emptyIcon() {
    return Icons.LIST;
  }

  /** Adds the header fields. Default: a search field. */
  protected void buildHeader(LinearLayout h) {
    h.addView(searchField("Buscar"));
  }

  /** Whether scrolling near the end loads further pages. */
  protected boolean paginated() {
    return true;
  }

  @Override
  protected View createContent() {
    recycler = new RecyclerView(requireContext());
    recycler.setLayoutManager(new LinearLayoutManager(requireContext()));
    recycler.setClipToPadding(false);
    int p = UI.dp(requireContext(), 16);
    // 16 dp sides and a 96 dp bottom gap; with clipToPadding off, rows scroll into that padding
    // instead of being cut at its edge.
    recycler.setPadding(p, 0, p, UI.dp(requireContext(), 96));
    // Built once per createContent call; the adapter hands this same view out as the position-0
    // header.
    header = UI.vbox(requireContext());
    header.setPadding(0, p, 0, UI.dp(requireContext(), 4));
    buildHeader(header);
    adapter = new Adapter();
    recycler.setAdapter(adapter);
    recycler.addOnScrollListener(
        new RecyclerView.OnScrollListener() {
          @Override
          public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
            if (lm == null || !paginated() || loadingMore || page >= numPages) return;
            // With 20 items the count is 21 (header included), so the next page is requested once
            // the last visible position reaches 17.
            if (lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 4) {
              fetch(page + 1);
            }
          }
        });
    return recycler;
  }

  /** Material outlined input with search icon and debounced onChange. */
  protected TextInputLayout searchField(String hint) {
    TextInputLayout til =
        new TextInputLayout(requireContext(), null, R.attr.textInputOutlinedStyle);
    til.setHint(hint);
    // The search icon is tinted with text_muted and passed to IconDrawable with the value 18.
    til.setStartIconDrawable(new IconDrawable(requireContext(), Icons.SEARCH, 18,
        UI.color(requireContext(), br.com.norrivel.R.color.text_muted)));
    til.setBoxCornerRadii(UI.dp(requireContext(), 8), UI.dp(requireContext(), 8),
        UI.dp(requireContext(), 8), UI.dp(requireContext(), 8));
    til.setBoxBackgroundColor(UI.color(requireContext(), br.com.norrivel.R.color.surface));
    TextInputEditText et = new TextInputEditText(til.getContext());
    et.setSingleLine(true);
    til.addView(et);
    et.addTextChangedListener(
        new TextWatcher() {
          public void beforeTextChanged(CharSequence s, int st, int c, int a) {}

          public void onTextChanged(CharSequence s, int st, int b, int c) {}

          public void afterTextChanged(Editable s) {
            // Cancels the pending search, so only the last edit in any 400 ms burst of typing
            // triggers a reload.
            debounce.removeCallbacksAndMessages(null);
            debounce.postDelayed(
                () -> {
                  // Reads the Editable when the delayed task runs, so it picks up the latest text
                  // rather than the text at the time of the keystroke.
                  busca = s.toString().trim();
                  load();
                },
                400);
          }
        });
    LinearLayout.LayoutParams lp = UI.match();
    lp.bottomMargin = UI.dp(requireContext(), 8);
    til.setLayoutParams(lp);
    return til;
  }

  @Override
  protected void load() {
    // Going through page 1 also increments generation, which discards any in-flight responses from
    // an earlier search.
    fetch(1);
  }

  private void fetch(int p) {
    // Also set for page 1, so scrolling cannot start a page-2 request while a new search is still
    // loading.
    loadingMore = true;
    // Example: generation is 3 and page 2 is in flight with gen 3; a new search fetches page 1
    // with gen 4, and the page-2 reply is then ignored.
    final int gen = p == 1 ? ++generation : generation; // a new first page invalidates older ones
    request(p)
        .err(
            e -> {
              if (gen != generation) return; // stale request: a newer search is loading
              loadingMore = false;
              loaded();
              // If rows are already shown they stay on screen; only an empty list switches to the
              // error message.
              if (items.isEmpty()) {
                emptyText = e.detail;
                adapter.notifyDataSetChanged();
              }
            })
        .go(
            this,
            d -> {
              if (gen != generation) return; // stale first-page response
              loadingMore = false;
              // Only page 1 replaces the list; later pages append to it.
              if (p == 1) items.clear();
              items.addAll(Json.list(d, "results"));
              // A missing "page" or "num_pages" defaults to 1, which turns off further scroll
              // loading.
              page = Json.integer(d, "page", 1);
              numPages = Json.integer(d, "num_pages", 1);
              emptyText = null;
              // Runs before notifyDataSetChanged, so anything a subclass changes here appears in
              // the same rebind.
              onData(d);
              adapter.notifyDataSetChanged();
              loaded();
            });
  }

  /** Hook fired after each page of data arrives. */
  protected void onData(JsonObject data) {}

  /** Re-bind the visible list without refetching. */
  protected void refreshList() {
    // adapter is null until createContent has run, so calls made earlier do nothing.
    if (adapter != null) adapter.notifyDataSetChanged();
  }

  /** Standardized row: 40dp tinted icon squircle + title/subtitle + right value + badge slot. */
  protected View standardRow(ViewGroup parent) {
    Context c = parent.getContext();
    UI.Card card = UI.card(c);
    card.body.setPadding(UI.dp(c, 14), UI.dp(c, 12), UI.dp(c, 14), UI.dp(c, 12));
    LinearLayout row = UI.hbox(c);
    TextView lead = UI.iconBox(c, Icons.LIST, br.com.norrivel.R.color.primary,
        br.com.norrivel.R.color.primary_light, 40);
    row.addView(lead);
    LinearLayout col = UI.vbox(c);
    col.setPadding(UI.dp(c, 12), 0, UI.dp(c, 8), 0);
    TextView t = UI.ellipsize(UI.text(c, "", UI.H3), 2);
    TextView s = UI.ellipsize(UI.text(c, "", UI.SMALL), 2);
    LinearLayout badges = UI.hbox(c);
    badges.setPadding(0, UI.dp(c, 4), 0, 0);
    col.addView(t);
    col.addView(s);
    col.addView(badges);
    row.addView(col, UI.weight(1));
    LinearLayout right = UI.vbox(c);
    right.setGravity(Gravity.END);
    TextView val = UI.text(c, "", UI.H3);
    TextView ex = UI.text(c, "", UI.SMALL);
    right.addView(val);
    right.addView(ex);
    row.addView(right);
    card.add(row);
    LinearLayout.LayoutParams lp = UI.match();
    lp.bottomMargin = UI.dp(c, 8);
    card.view.setLayoutParams(lp);
    // The tag lets row() and fillRow reach the child views without searching for them; row()
    // returns null for views not built here.
    card.view.setTag(br.com.norrivel.R.id.tag_item, new Row(row, lead, t, s, val, ex, badges));
    card.view.setClickable(true);
    card.view.setFocusable(true);
    // Adds a touch-feedback foreground, since the card itself is clickable.
    card.view.setForeground(ContextCompat.getDrawable(c, Dialogs.selectableBackground(c)));
    return card.view;
  }

  protected static Row row(View v) {
    return (Row) v.getTag(br.com.norrivel.R.id.tag_item);
  }

  /**
   * Null or empty subtitle, value and extra hide their views, but the title is always shown. All
   * badges are cleared, so recycled rows do not keep old ones.
   */
  protected static void fillRow(Row r, String glyph, int fg, int bg, String title, String subtitle, String value, String extra) {
    Context c = r.view.getContext();
    r.lead.setText(glyph);
    r.lead.setTypeface(UI.iconFont(c));
    r.lead.setTextSize(19);
    r.lead.setTextColor(UI.color(c, fg));
    r.lead.setBackground(UI.round(c, UI.color(c, bg), 10));
    r.title.setText(title);
    r.subtitle.setText(subtitle == null ? "" : subtitle);
    r.subtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    r.value.setText(value == null ? "" : value);
    r.value.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    r.extra.setText(extra == null ? "" : extra);
    r.extra.setVisibility(extra == null || extra.isEmpty() ? View.GONE : View.VISIBLE);
    r.badges.removeAllViews();
    r.badges.setVisibility(View.GONE);
  }

  /**
   * Call this after fillRow, because fillRow removes every badge and hides the badge container.
   */
  protected static void addBadge(Row r, String text, int fg, int bg) {
    Context c = r.view.getContext();
    TextView b = UI.badge(c, text, fg, bg);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.rightMargin = UI.dp(c, 6);
    r.badges.addView(b, lp);
    r.badges.setVisibility(View.VISIBLE);
  }

  /**
   * Holds the child views of a standardRow card, stored as that card's tag.
   */
  public static final class Row {
    public final LinearLayout view;
    public final TextView lead;
    public final TextView title;
    public final TextView subtitle;
    public final TextView value;
    public final TextView extra;
    public final LinearLayout badges;

    Row(LinearLayout v, TextView lead, TextView t, TextView s, TextView val, TextView ex, LinearLayout b) {
      view = v;
      this.lead = lead;
      title = t;
      subtitle = s;
      value = val;
      extra = ex;
      badges = b;
    }
  }

  private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public int getItemViewType(int position) {
      if (position == 0) return HEADER;
      return items.isEmpty() ? EMPTY : ROW;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
      View v;
      if (type == HEADER) {
        // A view can have only one parent, so the single header view is detached before it is
        // reused in a new holder.
        if (header.getParent() != null)
          ((ViewGroup) header.getParent()).removeView(header); // detach from a previous parent
        v = header;
      } else if (type == EMPTY) {
        // An empty box; onBindViewHolder fills it with the current empty-state content.
        v = UI.vbox(parent.getContext());
      } else {
        v = createRow(parent);
      }
      // Every row fills the width and wraps its content in height, keeping the margins it was
      // built with (standardRow's 8 dp bottom gap).
      RecyclerView.LayoutParams lp = v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams
          ? new RecyclerView.LayoutParams((ViewGroup.MarginLayoutParams) v.getLayoutParams())
          : new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // Width and height are always forced this way, even when the view's own params set something
      // else.
      lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
      lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      v.setLayoutParams(lp);
      // An anonymous holder is enough, because binding works directly on itemView.
      return new RecyclerView.ViewHolder(v) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder h, int position) {
      int t = getItemViewType(position);
      if (t == EMPTY) {
        LinearLayout box = (LinearLayout) h.itemView;
        box.removeAllViews();
        // While isFirstLoad() is true the cell stays blank, so no "no results" message flashes
        // before the first response arrives.
        if (!isFirstLoad())
          box.addView(UI.empty(box.getContext(),
              emptyText != null ? Icons.CLOUD_OFF : emptyIcon(),
              emptyText != null ? emptyText : emptyMessage()));
        return;
      }
      if (t != ROW) return;
      // Subtracts 1 to skip the header.
      JsonObject item = items.get(position - 1);
      bindRow(h.itemView, item, position - 1);
      // Listeners are set again on every bind, so a recycled view always reports its current item.
      h.itemView.setOnClickListener(v -> onItemClick(item));
      h.itemView.setOnLongClickListener(
          v -> {
            onItemLongClick(item);
            return true;
          });
    }

    @Override
    public int getItemCount() {
      // Example: no items gives 2 (header plus empty cell); 5 items gives 6.
      return 1 + (items.isEmpty() ? 1 : items.size());
    }
  }
}
