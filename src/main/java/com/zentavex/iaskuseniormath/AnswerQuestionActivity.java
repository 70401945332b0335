/*
 * Lets the user draw an answer over a question image on a zoomable, pannable page bitmap, and
 * saves every finished touch to disk. Touch events from the image view are mapped from view
 * coordinates to bitmap coordinates by dividing by scale, then drawn into picimg[pageno] according
 * to penstyle: freehand strokes, previewed shapes (line, arrow, oval, circle, rectangle), or an
 * eraser that copies patches of the page's background back. Each page is stored as a JPEG named
 * questionno_N.jpg in a folder named after questionno under the app files dir; setpicimg reloads
 * these on start, savejpg writes them and clear deletes them. Three toolbar popups (color, shape,
 * pan) share open/closed flags that the popDismiss helpers reset. onCreate must measure the screen
 * before init, because the blank page and the layout sizes use screen_w.
 */
package com.zentavex.iaskuseniormath;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.zentavex.constant.QuestionShow;
import com.zentavex.shape.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AnswerQuestionActivity extends Activity {

	/**
	 * Page bitmaps that the touch handler draws into; index 0 starts as a copy of the question
	 * image, and a saved file numbered N fills index N-1.
	 */
	private Bitmap[] picimg = new Bitmap[10];
	/**
	 * Per-page edited marks: set to 1 for page 0, for pages loaded from disk and for any page that
	 * gets a drawing move event.
	 */
	private int[] isedit = new int[10];
	/**
	 * Freehand stroke buffer in bitmap coordinates; move events draw and drop the oldest point, so
	 * between moves it holds just the last point, and ACTION_UP empties it.
	 */
	private List<Point> points = new ArrayList<Point>();
	/**
	 * Set to 1 after a drawing move and to -1 after clear.
	 */
	private int goedit = 0;
	/**
	 * One of the STYLE_ constants; picks what the touch handler draws.
	 */
	int penstyle = STYLE_PEN;
	int g_penWidth = 2;
	/**
	 * Zoom factor, a power of two from 1 to 16 set by setZoom; touch coordinates are divided by
	 * it, while the view's layout size is multiplied by it.
	 */
	int scale = 1;
	/**
	 * Multiplied by lheight and subtracted from every mapped y; while it is 0 that term adds
	 * nothing.
	 */
	int sscale = 0;// 涂鸦输入上方位移倍数
	/**
	 * Pan step in pixels at scale 1; setframe multiplies it by scale.
	 */
	int movelen = 10;
	/**
	 * Raw view coordinates of the last ACTION_DOWN, the anchor for shapes; they are divided by
	 * scale only when used.
	 */
	int startx = 0;
	int starty = 0;
	/**
	 * Index of the current page in picimg and isedit; its file number is pageno + 1.
	 */
	int pageno = 0;
	/**
	 * Pan offsets used as the image view's left and top margins; setframe keeps them at or below
	 * 0.
	 */
	int imgx = 0;
	int imgy = 0;
	/**
	 * Highest page number found among saved files.
	 */
	int piccount = 1;
	int g_penDash = 0;
	/**
	 * Starts at 50 and is replaced by the bottom bar's measured height each time the pan popup
	 * opens.
	 */
	private int lheight = 50; // 底部栏高度
	/**
	 * For each popup, true means it is treated as closed and the next tap on its button opens it.
	 */
	private boolean color_flag = true;
	private boolean shape_flag = true;
	private boolean move_flag = true;
	private String appdir;
	private String questionno;
	private int screen_w, screen_h;
	/**
	 * Height of the question bitmap; the eraser clamps its y to it.
	 */
	private static int pic_h;
	/**
	 * Set to 10 and 20 in init, so the erased square is 20 pixels wide, centred 10 pixels from the
	 * touch.
	 */
	private static int rect_xy = 0;// 橡皮擦区域偏移
	private static int rect_w = 0;// 橡皮擦区域大小
	/**
	 * Snapshot of the page taken on ACTION_DOWN; shape previews restart from it on every move so
	 * only the latest outline shows.
	 */
	private Bitmap tempimg;
	/**
	 * Copied from QuestionShow.questionbt; the eraser and clear use it as the source for page 0.
	 */
	private Bitmap bgnimg0;// 题库题目背景图
	/**
	 * Plain white page, screen_w by QuestionShow.h_minute; the eraser and clear use it for pages
	 * other than 0.
	 */
	private Bitmap bgnimg1;// 用户空白背景图
	private PopupWindow pop_select_color;
	private PopupWindow pop_select_shape;
	private PopupWindow pop_select_move;
	/**
	 * Tool ids stored in style by setButtonBackgroud.
	 */
	private static final int PEN_C = 1003;
	private static final int SHAPE_C = 1004;
	private static final int ERASER_C = 1005;
	/**
	 * Tool ids that tell setImgButtonBackground which button to gray.
	 */
	private static final int PEN_BG = 1011;
	private static final int ERASER_BG = 1012;
	private static final int SHAPE_BG = 1013;
	/**
	 * Values of penstyle, switched on by the touch handler.
	 */
	private static final int STYLE_PEN = 0;
	private static final int STYLE_LINE = 1;
	private static final int STYLE_ARROW = 2;
	private static final int STYLE_OVAL = 3;
	private static final int STYLE_CIRLE = 4;
	private static final int STYLE_RECT = 5;
	private static final int STYLE_EARSER = 6;

	/**
	 * Last tool id recorded by setButtonBackgroud; chooseColor, move, clear and the zoom methods
	 * pass it back in unchanged.
	 */
	private int style;

	private ImageView ivAnswer;
	private ImageButton btnback, btnChooseColor, btnPen, btnEraser, btnShape,
			btnClear, btnLine, btnArrow, btnOval, btnCirle, btnRect;
	private Button btnZoomin, btnZoomout, btnMove;

	private ImageButton btnBlack, btnRed, btnYellow, btnBlue, btnPurple;
	private ImageButton btnDown, btnTop, btnLeft, btnRight, btnClose;
	private LinearLayout layout_bottom;

	/**
	 * Binds the toolbar and image views; it needs the layout from setContentView and must run
	 * before addListener.
	 */
	private void setupView() {
		btnback = (ImageButton) findViewById(R.id.btn_answer_back);
		btnChooseColor = (ImageButton) findViewById(R.id.btn_choose_color);
		ivAnswer = (ImageView) findViewById(R.id.answer_iamge);
		btnZoomin = (Button) findViewById(R.id.btn_zoomin);
		btnZoomout = (Button) findViewById(R.id.btn_zoomout);
		btnMove = (Button) findViewById(R.id.btn_move);
		btnPen = (ImageButton) findViewById(R.id.btn_pen);
		btnShape = (ImageButton) findViewById(R.id.btn_shape);
		btnEraser = (ImageButton) findViewById(R.id.btn_eraser);
		btnClear = (ImageButton) findViewById(R.id.btn_clear);
		layout_bottom = (LinearLayout) findViewById(R.id.layout_answer_bottom);

	}

	/**
	 * One shared listener dispatches all toolbar clicks by view id; the touch handler is attached
	 * here too, so drawing works only after init.
	 */
	private void addListener() {
		ButtonClickListener listener = new ButtonClickListener();
		btnChooseColor.setOnClickListener(listener);
		btnZoomin.setOnClickListener(listener);
		btnZoomout.setOnClickListener(listener);
		btnMove.setOnClickListener(listener);
		btnPen.setOnClickListener(listener);
		btnShape.setOnClickListener(listener);
		btnEraser.setOnClickListener(listener);
		btnClear.setOnClickListener(listener);
		btnback.setOnClickListener(listener);
		addTouchListener();
	}

	/**
	 * Resets pen, eraser and shape buttons to white and grays the one named by tool; any other
	 * value leaves all three white.
	 */
	private void setImgButtonBackground(int tool) {
		int bg = R.color.white;
		int bg_s = R.color.gray;
		btnPen.setBackgroundResource(bg);
		btnEraser.setBackgroundResource(bg);
		btnShape.setBackgroundResource(bg);
		switch (tool) {
		case PEN_BG:
			btnPen.setBackgroundResource(bg_s);
			break;
		case ERASER_BG:
			btnEraser.setBackgroundResource(bg_s);
			break;
		case SHAPE_BG:
			btnShape.setBackgroundResource(bg_s);
			break;
		}
	}

	private void addTouchListener() {

		// Handles all drawing: DOWN snapshots the page and records the anchor, MOVE draws the
		// stroke or preview, UP finishes a freehand stroke and saves the page.
		ivAnswer.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				// A new paint is built per event from pencolor and g_penWidth, so a color change
				// takes effect on the next touch.
				Paint p = new Paint();
				p.setColor(pencolor);
				p.setStyle(Style.STROKE);
				p.setStrokeWidth(g_penWidth);
				p.setAntiAlias(true);

				switch (action) {
				case MotionEvent.ACTION_DOWN: {

					// Copy of the page before this gesture, used to redraw shape previews without
					// the previous outline.
					tempimg = Bitmap.createBitmap(picimg[pageno]);

					startx = (int) event.getX();
					starty = (int) event.getY();

					switch (penstyle) {
					case STYLE_PEN:
						// Touch points are mapped to bitmap points by dividing by the zoom.
						// Example: scale 2 and touch y 300 give 150.
						points.add(new Point(event.getX() / scale, event.getY()
								/ scale - lheight * sscale));
						ivAnswer.setImageBitmap(picimg[pageno]);
						break;

					case STYLE_EARSER:
					default:
						ivAnswer.setImageBitmap(picimg[pageno]);
						break;
					}

					// Returning true on DOWN makes the view deliver the MOVE and UP events that
					// follow.
					return true;
				}

				case MotionEvent.ACTION_UP:

					int x, y;
					switch (penstyle) {

					case STYLE_PEN:
						// Appends the lift point and joins the remaining points; after moves the
						// list holds the previous point and this one, giving one last segment, and
						// a tap with no moves draws one segment from the down point.
						Canvas cv = new Canvas(picimg[pageno]);
						points.add(new Point(event.getX() / scale, event.getY()
								/ scale - lheight * sscale));
						for (int i = 1; i < points.size(); i++) {
							Point pp = points.get(i - 1);
							Point pp1 = points.get(i);

							cv.drawLine(pp.x, pp.y, pp1.x, pp1.y, p);
						}
						cv.save(Canvas.ALL_SAVE_FLAG);
						// 清空points,为下次画线做准备
						points.clear();

					// The pen case has no break and runs on into these empty cases.
					case STYLE_EARSER:

					default:
						break;
					}

					// Every touch release writes the current page to its JPEG, whatever the tool.
					if (penstyle != -1) {
						savejpg();
					}

					break;
				case MotionEvent.ACTION_MOVE:

					switch (penstyle) {

					case STYLE_PEN:
						points.add(new Point(event.getX() / scale, event.getY()
								/ scale - lheight * sscale));

						// Example: points holds [A]; this move adds B, the segment A to B is drawn
						// and A is removed, leaving [B] for the next move.
						if (points.size() > 1) {
							Canvas cv = new Canvas(picimg[pageno]);
							Point pp = points.get(0);
							Point pp1 = points.get(1);

							cv.drawLine(pp.x, pp.y, pp1.x, pp1.y, p);
							cv.save(Canvas.ALL_SAVE_FLAG);

							points.remove(0);
						}
						break;

					case STYLE_LINE:
						// Restores the DOWN snapshot so only the line from the anchor to the
						// current point remains; each move allocates a new bitmap.
						picimg[pageno] = Bitmap.createBitmap(tempimg);
						Canvas cv = new Canvas(picimg[pageno]);
						cv.drawLine(startx / scale, starty / scale
								- lheight * sscale, event.getX() / scale,
								event.getY() / scale - lheight * sscale, p);
						cv.save(Canvas.ALL_SAVE_FLAG);
						break;

					case STYLE_ARROW:
						picimg[pageno] = Bitmap.createBitmap(tempimg);
						cv = new Canvas(picimg[pageno]);
						drawArrow(cv, p, startx / scale, starty
								/ scale - lheight * sscale, event.getX() / scale,
								event.getY() / scale - lheight * sscale);
						cv.save(Canvas.ALL_SAVE_FLAG);
						break;

					case STYLE_OVAL:
						picimg[pageno] = Bitmap.createBitmap(tempimg);
						cv = new Canvas(picimg[pageno]);
						RectF rf = new RectF(startx / scale, starty
								/ scale - lheight * sscale, event.getX()
								/ scale, event.getY() / scale - lheight
								* sscale);
						cv.drawOval(rf, p);
						cv.save(Canvas.ALL_SAVE_FLAG);
						break;

					case STYLE_RECT:
						picimg[pageno] = Bitmap.createBitmap(tempimg);
						cv = new Canvas(picimg[pageno]);
						rf = new RectF(startx / scale, starty
								/ scale - lheight * sscale, event.getX()
								/ scale, event.getY() / scale - lheight
								* sscale);
						cv.drawRect(rf, p);
						cv.save(Canvas.ALL_SAVE_FLAG);
						break;

					case STYLE_CIRLE:
						float r;
						picimg[pageno] = Bitmap.createBitmap(tempimg);
						cv = new Canvas(picimg[pageno]);
						// Radius is the raw view distance, divided by scale when drawn. Example:
						// anchor (100,100) and touch (130,140) give r 50; at scale 2 the circle is
						// centred at (50,50) with radius 25.
						r = (float) Math.sqrt((event.getX() - startx)
								* (event.getX() - startx)
								+ (starty - event.getY())
								* (starty - event.getY()));
						cv.drawCircle(startx / scale, starty / scale - lheight
								* sscale, r / scale, p);
						cv.save(Canvas.ALL_SAVE_FLAG);
						break;

					case STYLE_EARSER:
						// The eraser copies a rect_w-square patch of the page's background back
						// over the page, offset rect_xy up and left of the touch. The touch is
						// divided by the zoom first, then edges are clamped to 0 and to
						// QuestionShow.wwidth and pic_h. Example: a touch at x 5 with scale 1
						// gives rect_x 0 and width 20.
						cv = new Canvas(picimg[pageno]);
						if (((int) event.getX()) / scale >= QuestionShow.wwidth) {
							x = QuestionShow.wwidth;
						} else {
							x = (int) event.getX() / scale;
						}
						if (((int) event.getY()) / scale >= pic_h) {
							y = pic_h;
						} else {
							y = (int) event.getY() / scale;
						}
						int rect_x = x - rect_xy <= 0 ? 0 : x - rect_xy;
						int rect_width = rect_w + rect_x >= QuestionShow.wwidth ? QuestionShow.wwidth
								- rect_x
								: rect_w;
						// Same y mapping as the other tools, then the bottom edge is clamped.
						// Example: y 300 with rect_xy 10 gives rect_y 290; if pic_h is 300, 290 +
						// 20 reaches it, so the height becomes 10.
						int rect_y = y - lheight * sscale - rect_xy <= 0 ? 0
								: y - lheight * sscale - rect_xy;
						int rect_height = rect_w + rect_y >= pic_h ? pic_h
								- rect_y : rect_w;
						Bitmap sclone;
						// Page 0 is erased back to the question image, other pages back to white.
						if (pageno == 0) {
							sclone = Bitmap.createBitmap(bgnimg0, rect_x,
									rect_y, rect_width, rect_height);
						} else {
							sclone = Bitmap.createBitmap(bgnimg1, rect_x,
									rect_y, rect_width, rect_height);
						}
						cv.drawBitmap(sclone, rect_x, rect_y, p);
						cv.save(Canvas.ALL_SAVE_FLAG);
						// Once drawn onto the page, the patch is not needed and its memory is
						// released.
						sclone.recycle();
						break;

					default:
						break;
					}

					// Any move with a tool marks the page as edited.
					if (penstyle != -1) {
						isedit[pageno] = 1;
						goedit = 1;
					}
					break;

				}

				// Shape and eraser cases can put a new bitmap in picimg[pageno], so the view is
				// pointed at the current entry after every event.
				ivAnswer.setImageBitmap(picimg[pageno]);

				return true;
			}
		});
	}

	/**
	 * Order matters: views are bound first, appdir and questionno are set before setpicimg builds
	 * file paths, and bgnimg1 uses screen_w, which onCreate measures before calling this.
	 */
	private void init() {
		setupView();
		pencolor = Color.BLACK;
		appdir = getApplicationContext().getFilesDir().getAbsolutePath();
		// The intent extra names both the page folder and the file prefix.
		questionno = this.getIntent().getStringExtra("questionno");

		bgnimg0 = Bitmap.createBitmap(QuestionShow.questionbt);
		System.out.println(bgnimg0.getWidth() + "," + bgnimg0.getHeight());
		// Blank page sized to the screen width and QuestionShow.h_minute, painted white.
		bgnimg1 = Bitmap.createBitmap(screen_w, QuestionShow.h_minute, Config.ARGB_8888);
		Canvas cv = new Canvas(bgnimg1);
		cv.drawColor(Color.WHITE);
		cv.save(Canvas.ALL_SAVE_FLAG);

		// Loads page 0 and any saved pages before page 0 is shown.
		setpicimg();
		ivAnswer.setImageBitmap(picimg[0]);
		Color_PURPLE = getResources().getColor(R.color.purple);
		addListener();

		rect_xy = 10;
		rect_w = 20;

		initColorPop();
		initShapePop();
		initMovePop();

	}

	/**
	 * Pan popup with four arrows and a close button; it is built at 0 by 0 and sized by move. Each
	 * arrow pans by one step through setframe and leaves the popup open.
	 */
	private void initMovePop() {
		View v3 = LayoutInflater.from(this).inflate(R.layout.pen_move_select,
				null);
		pop_select_move = new PopupWindow(v3, 0, 0);
		btnLeft = (ImageButton) v3.findViewById(R.id.btn_move_left);
		btnRight = (ImageButton) v3.findViewById(R.id.btn_move_right);
		btnTop = (ImageButton) v3.findViewById(R.id.btn_move_top);
		btnDown = (ImageButton) v3.findViewById(R.id.btn_move_down);
		btnClose = (ImageButton) v3.findViewById(R.id.btn_move_close);

		btnLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move_flag = true;
				setframe(1);
			}
		});
		btnRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move_flag = true;
				setframe(2);
			}
		});
		btnTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move_flag = true;
				setframe(3);
			}
		});
		btnDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				move_flag = true;
				setframe(4);
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pop_select_move.dismiss();
			}
		});
	}

	// frame: 1 左, 2 右, 3 上, 4 下
	private void setframe(int frame) {
		switch (frame) {
		case 3:
			imgy -= movelen * scale;
			break;
		case 4:
			imgy += movelen * scale;
			break;
		case 1:
			imgx -= movelen * scale;
			break;
		case 2:
			imgx += movelen * scale;
			break;
		}
		LinearLayout.LayoutParams lyt = new LinearLayout.LayoutParams(screen_w
				* scale, QuestionShow.h_minute * scale);
		if (imgx > 0) {
			imgx = 0;
		}
		lyt.leftMargin = imgx;
		if (imgy > 0) {
			imgy = 0;
		}
		lyt.topMargin = imgy;
		ivAnswer.setLayoutParams(lyt);
	}

	/**
	 * Shape popup; each item sets penstyle, closes the popup and marks it closed so the next tap
	 * on the shape button opens it again. chooseShape sets the real size.
	 */
	private void initShapePop() {
		View v2 = LayoutInflater.from(this).inflate(R.layout.pen_shape_select,
				null);
		pop_select_shape = new PopupWindow(v2, 0, 240);
		btnLine = (ImageButton) v2.findViewById(R.id.btn_shape_line);
		btnArrow = (ImageButton) v2.findViewById(R.id.btn_shape_arrow);
		btnCirle = (ImageButton) v2.findViewById(R.id.btn_shape_circle);
		btnOval = (ImageButton) v2.findViewById(R.id.btn_shape_oval);
		btnRect = (ImageButton) v2.findViewById(R.id.btn_shape_rect);

		btnLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shape_flag = true;
				setpenstyle(STYLE_LINE);
				pop_select_shape.dismiss();
			}
		});
		btnArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shape_flag = true;
				setpenstyle(STYLE_ARROW);
				pop_select_shape.dismiss();
			}
		});
		btnCirle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shape_flag = true;
				setpenstyle(STYLE_CIRLE);
				pop_select_shape.dismiss();
			}
		});
		btnOval.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shape_flag = true;
				setpenstyle(STYLE_OVAL);
				pop_select_shape.dismiss();
			}
		});
		btnRect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shape_flag = true;
				setpenstyle(STYLE_RECT);
				pop_select_shape.dismiss();
			}
		});
	}

	/**
	 * Color popup; each swatch marks itself selected, sets pencolor, closes the popup and shows
	 * the chosen color on the toolbar button.
	 */
	private void initColorPop() {
		View v1 = LayoutInflater.from(this).inflate(R.layout.pen_color_select,
				null);
		pop_select_color = new PopupWindow(v1, 0, 0);
		btnBlack = (ImageButton) v1.findViewById(R.id.btn_color_black);
		btnRed = (ImageButton) v1.findViewById(R.id.btn_color_red);
		btnYellow = (ImageButton) v1.findViewById(R.id.btn_color_yellow);
		btnBlue = (ImageButton) v1.findViewById(R.id.btn_color_blue);
		btnPurple = (ImageButton) v1.findViewById(R.id.btn_color_purple);

		btnBlack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color_flag = true;
				setpencolorbg(Color.BLACK);
				setpencolor(Color.BLACK);
				pop_select_color.dismiss();
				btnChooseColor.setImageResource(R.drawable.choose_color_black);
			}
		});
		btnRed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color_flag = true;
				setpencolorbg(Color.RED);
				setpencolor(Color.RED);
				pop_select_color.dismiss();
				btnChooseColor.setImageResource(R.drawable.choose_color_red);
			}
		});
		btnYellow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color_flag = true;
				setpencolorbg(Color.YELLOW);
				setpencolor(Color.YELLOW);
				pop_select_color.dismiss();
				btnChooseColor
						.setImageResource(R.drawable.choose_color_yellow);
			}
		});
		btnBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color_flag = true;
				setpencolorbg(Color.BLUE);
				setpencolor(Color.BLUE);
				pop_select_color.dismiss();
				btnChooseColor.setImageResource(R.drawable.choose_color_blue);
			}
		});
		btnPurple.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				color_flag = true;
				setpencolorbg(Color_PURPLE);
				setpencolor(Color_PURPLE);
				pop_select_color.dismiss();
				btnChooseColor.setImageResource(R.drawable.choose_color_purple);
			}
		});
	}

	/**
	 * Shows every swatch unselected, then marks the one matching bg; purple is compared with
	 * Color_PURPLE from resources, and a color matching none leaves all unselected.
	 */
	private void setpencolorbg(int bg) {
		int res_black1 = R.drawable.black;
		int res_black2 = R.drawable.black_select;
		int res_red1 = R.drawable.red;
		int res_red2 = R.drawable.red_select;
		int res_yellow1 = R.drawable.yellow;
		int res_yellow2 = R.drawable.yellow_select;
		int res_blue1 = R.drawable.blue;
		int res_blue2 = R.drawable.blue_select;
		int res_purple1 = R.drawable.purple;
		int res_purple2 = R.drawable.purple_select;

		btnBlack.setImageResource(res_black1);
		btnRed.setImageResource(res_red1);
		btnYellow.setImageResource(res_yellow1);
		btnBlue.setImageResource(res_blue1);
		btnPurple.setImageResource(res_purple1);

		if (bg == Color.BLACK) {
			btnBlack.setImageResource(res_black2);
		} else if (bg == Color.RED) {
			btnRed.setImageResource(res_red2);
		} else if (bg == Color.YELLOW) {
			btnYellow.setImageResource(res_yellow2);
		} else if (bg == Color.BLUE) {
			btnBlue.setImageResource(res_blue2);
		} else if (bg == Color_PURPLE) {
			btnPurple.setImageResource(res_purple2);
		}
	}

	private void setpenstyle(int pstyle) {
		penstyle = pstyle;
	}

	private void setpencolor(int color) {
		pencolor = color;
	}

	/**
	 * Copies the question image into page 0, then scans the question's folder for questionno_N.jpg
	 * files. N is read between the first underscore and the first dot: questionno 12 and file
	 * 12_3.jpg give "3.jpg", then 3, so picimg[2] is filled.
	 */
	private void setpicimg() {
		picimg[0] = Bitmap.createBitmap(QuestionShow.questionbt);
		pic_h = picimg[0].getHeight();

		File file = new File(appdir + "/" + questionno);
		File[] files = file.listFiles();
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()
						&& files[i].getName().endsWith(".jpg")
						&& files[i].getName().startsWith(
								questionno + "_")) {
					String ss = files[i].getName();
					ss = ss.substring(ss.indexOf("_") + 1);
					int ii = Integer
							.parseInt(ss.substring(0, ss.indexOf(".")));
					FileInputStream fin = null;
					try {
						fin = new FileInputStream(files[i]);
					} catch (FileNotFoundException e) {
					}
					// A page that does not decode (a damaged file) is skipped; the stream is closed
					// either way.
					Bitmap page = BitmapFactory.decodeStream(fin);
					try {
						fin.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (page == null) {
						continue;
					}
					// Decoded bitmaps are immutable by default, so a mutable ARGB_8888 copy is
					// kept for drawing; a saved page 1 replaces the question copy.
					picimg[ii - 1] = page.copy(Bitmap.Config.ARGB_8888, true);
					isedit[ii - 1] = 1;
					if (ii > piccount) {
						piccount = ii;
					}
				}
			}
		}
		// Page 0 is always marked edited.
		isedit[0] = 1;
	}

	/**
	 * Writes the current page as a quality-100 JPEG to the same path setpicimg reads and clear
	 * deletes, creating the folder if needed. Example: questionno 12 and pageno 0 give
	 * appdir/12/12_1.jpg.
	 */
	private void savejpg() {
		String filename = appdir + "/" + questionno + "/"
				+ questionno + "_" + (pageno + 1) + ".jpg";
		File ff = new File(appdir + "/" + questionno);
		if (!ff.exists()) {
			try {
				ff.mkdirs();
			} catch (Exception e) {
			}
		}

		File f = new File(filename);
		FileOutputStream fOut = null;
		try {
			if (!f.exists()) {
				f.createNewFile();
			}
			fOut = new FileOutputStream(f);
		} catch (IOException e) {
		}
		picimg[pageno].compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
			fOut.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Records tool in style for the three tool ids and leaves style unchanged for any other value;
	 * it changes no view.
	 */
	private void setButtonBackgroud(int tool) {
		switch (tool) {
		case PEN_C:
			style = PEN_C;
			break;
		case SHAPE_C:
			style = SHAPE_C;
			break;
		case ERASER_C:
			style = ERASER_C;
			break;
		}
	}

	/**
	 * Draws an arrow whose filled triangular head has its tip at (x2,y2) and base corners arrowlen
	 * back along the shaft at plus and minus arc (10 degrees). The shaft stops short at (x5,y5),
	 * pulled back (pw - 1) / 2 / tan(arc) so a thick stroke stays inside the narrow tip: with
	 * g_penWidth 2, arrowlen is 20 and the pullback about 2.84.
	 */
	private void drawArrow(Canvas g, Paint p, float x1, float y1, float x2,
			float y2) {
		double x3;
		double y3;
		double x4;
		double y4;
		float pw = g_penWidth;
		double arrowlen = 10 * pw; // 箭头长度
		double arc = Math.PI / 18; // 箭头角度
		double x5;
		double y5;
		double len = Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
		// A vertical shaft is handled apart from the asin-based branches; when it is no longer
		// than arrowlen the head degenerates to the segment itself and the shaft runs to the tip.
		if (x2 == x1) {
			if (y2 > y1 + arrowlen) {
				y5 = y2 - (pw - 1) / 2 / Math.tan(arc);
				x5 = x2;
				y3 = y2 - Math.cos(arc) * arrowlen;
				y4 = y3;
				x3 = x2 - Math.sin(arc) * arrowlen;
				x4 = x2 + Math.sin(arc) * arrowlen;
			} else if (y2 + arrowlen < y1) {
				y3 = y2 + Math.cos(arc) * arrowlen;
				y4 = y3;
				x3 = x2 - Math.sin(arc) * arrowlen;
				x4 = x2 + Math.sin(arc) * arrowlen;
				y5 = y2 + (pw - 1) / 2 / Math.tan(arc);
				x5 = x2;
			} else {
				x3 = x2;
				y3 = y2;
				x4 = x1;
				y4 = y1;
				y5 = y2;
				x5 = x2;
			}
		} else if (x2 > x1) {
			// asin((x2 - x1) / len) is the shaft's angle from vertical; the corners lie at that
			// angle plus and minus arc, with the y sign chosen by direction.
			if (y2 > y1) {
				y3 = y2 - Math.cos(Math.asin((x2 - x1) / len) - arc)
						* arrowlen;
				y4 = y2 - Math.cos(Math.asin((x2 - x1) / len) + arc)
						* arrowlen;
				x3 = x2 - Math.sin(Math.asin((x2 - x1) / len) - arc)
						* arrowlen;
				x4 = x2 - Math.sin(Math.asin((x2 - x1) / len) + arc)
						* arrowlen;
			} else if (y2 < y1) {
				y3 = y2 + Math.cos(Math.asin((x2 - x1) / len) - arc)
						* arrowlen;
				y4 = y2 + Math.cos(Math.asin((x2 - x1) / len) + arc)
						* arrowlen;
				x3 = x2 - Math.sin(Math.asin((x2 - x1) / len) - arc)
						* arrowlen;
				x4 = x2 - Math.sin(Math.asin((x2 - x1) / len) + arc)
						* arrowlen;
			} else {
				// Horizontal shaft: corners lie cos(arc) * arrowlen behind the tip and sin(arc) *
				// arrowlen to each side; with arrowlen 20 that is about 19.70 back and 3.47 out.
				x3 = x2 - Math.cos(arc) * arrowlen;
				x4 = x3;
				y3 = y2 - Math.sin(arc) * arrowlen;
				y4 = y2 + Math.sin(arc) * arrowlen;
			}
			// Pulls the shaft end back from the tip along the unit direction (x2 - x1, y2 - y1) /
			// len.
			x5 = x2 - (pw - 1) / 2 / Math.tan(arc) * (x2 - x1) / len;
			y5 = y2 - (pw - 1) / 2 / Math.tan(arc) * (y2 - y1) / len;
		} else {
			if (y2 > y1) {
				y3 = y2 - Math.cos(Math.asin((x1 - x2) / len) - arc)
						* arrowlen;
				y4 = y2 - Math.cos(Math.asin((x1 - x2) / len) + arc)
						* arrowlen;
				x3 = x2 + Math.sin(Math.asin((x1 - x2) / len) - arc)
						* arrowlen;
				x4 = x2 + Math.sin(Math.asin((x1 - x2) / len) + arc)
						* arrowlen;
			} else if (y2 < y1) {
				y3 = y2 + Math.cos(Math.asin((x1 - x2) / len) - arc)
						* arrowlen;
				y4 = y2 + Math.cos(Math.asin((x1 - x2) / len) + arc)
						* arrowlen;
				x3 = x2 + Math.sin(Math.asin((x1 - x2) / len) - arc)
						* arrowlen;
				x4 = x2 + Math.sin(Math.asin((x1 - x2) / len) + arc)
						* arrowlen;
			} else {
				x3 = x2 + Math.cos(arc) * arrowlen;
				x4 = x3;
				y3 = y2 - Math.sin(arc) * arrowlen;
				y4 = y2 + Math.sin(arc) * arrowlen;
			}
			x5 = x2 - (pw - 1) / 2 / Math.tan(arc) * (x2 - x1) / len;
			y5 = y2 - (pw - 1) / 2 / Math.tan(arc) * (y2 - y1) / len;
		}
		// Fills the head, then returns the paint to stroke so the shaft is drawn as a line.
		p.setStyle(Style.FILL);
		Path path = new Path();
		path.moveTo(x2, y2);
		path.lineTo((float) x3, (float) y3);
		path.lineTo((float) x4, (float) y4);
		path.close();
		g.drawPath(path, p);
		p.setStyle(Style.STROKE);
		g.drawLine(x1, y1, (float) x5, (float) y5, p);
	}

	/**
	 * Current stroke color; init sets it to black.
	 */
	int pencolor;
	/**
	 * Purple read from resources in init, used both to draw and to match the purple swatch.
	 */
	static int Color_PURPLE;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_w = dm.widthPixels;
		screen_h = dm.heightPixels;
		setContentView(R.layout.answer_ques);

		init();
		style = PEN_C;
		setButtonBackgroud(style);
	}

	/**
	 * Closes the other two popups, then toggles the color popup, sized to the button's width and
	 * five button heights plus 30.
	 */
	private void chooseColor() {
		popDismiss1();
		if (color_flag) {
			pop_select_color.setWidth(btnChooseColor.getWidth());
			pop_select_color.setHeight(btnChooseColor.getHeight() * 5 + 30);
			pop_select_color.showAsDropDown(btnChooseColor);
			color_flag = false;
		} else {
			pop_select_color.dismiss();
			color_flag = true;
		}
		setButtonBackgroud(style);
	}

	/**
	 * Closes the other two popups, then toggles the pan popup, three buttons wide and one tall,
	 * offset two button widths left and up by the bottom bar's height plus its own so it sits
	 * above the bar. Opening it also records the bar height into lheight.
	 */
	private void move() {
		popDismiss3();
		int width = btnMove.getWidth() * 3;
		int height = btnMove.getHeight();
		int offx = -btnMove.getWidth() * 2;
		int offy = -(layout_bottom.getHeight() + height);
		pop_select_move.setWidth(width);
		pop_select_move.setHeight(height);
		setButtonBackgroud(style);
		if (move_flag) {
			pop_select_move.showAsDropDown(btnMove, offx, offy);
			lheight = layout_bottom.getHeight();
			move_flag = false;
		} else {
			pop_select_move.dismiss();
			move_flag = true;
		}
	}

	/**
	 * Closes all popups, selects freehand drawing and grays the pen button.
	 */
	private void drawPen() {
		popDismiss();
		setButtonBackgroud(PEN_C);
		setpenstyle(STYLE_PEN);
		setImgButtonBackground(PEN_BG);
	}

	/**
	 * Grays the shape button and toggles the shape popup; penstyle keeps its old value until a
	 * shape is picked.
	 */
	private void chooseShape() {
		popDismiss2();
		setButtonBackgroud(SHAPE_C);
		setImgButtonBackground(SHAPE_BG);
		if (shape_flag) {
			pop_select_shape.setWidth(btnShape.getWidth());
			pop_select_shape.setHeight(btnShape.getHeight() * 5);
			pop_select_shape.showAsDropDown(btnShape);
			shape_flag = false;
		} else {
			pop_select_shape.dismiss();
			shape_flag = true;
		}
	}

	/**
	 * Closes all popups, selects the eraser and grays its button.
	 */
	private void earser() {
		popDismiss();
		setButtonBackgroud(ERASER_C);
		setpenstyle(STYLE_EARSER);
		setImgButtonBackground(ERASER_BG);
	}

	/**
	 * Replaces the page with a fresh copy of its background and deletes its saved JPEG, so
	 * setpicimg will not reload it.
	 */
	private void clear() {
		setButtonBackgroud(style);
		popDismiss();
		if (pageno == 0) {
			picimg[pageno] = Bitmap.createBitmap(bgnimg0);
		} else {
			picimg[pageno] = Bitmap.createBitmap(bgnimg1);
		}
		ivAnswer.setImageBitmap(picimg[pageno]);
		goedit = -1;
		String filename = appdir + "/" + questionno + "/"
				+ questionno + "_" + (pageno + 1) + ".jpg";
		File f = new File(filename);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Halves scale, stopping at 1.
	 */
	private void zoomIn() {
		setButtonBackgroud(style);
		popDismiss();
		if (scale > 1) {
			setZoom(scale / 2);
		}
	}

	/**
	 * Doubles scale, stopping at 16, so scale takes the values 1, 2, 4, 8 and 16.
	 */
	private void zoomOut() {
		setButtonBackgroud(style);
		popDismiss();
		if (scale < 16) {
			setZoom(scale * 2);
		}
	}

	/**
	 * Rescales the pan offsets in proportion before scale changes, so the same content stays at
	 * the corner. Example: imgx -20 at scale 2 becomes -40 at scale 4; going from 4 to 2, -30
	 * becomes -15 by integer division.
	 */
	private void setZoom(int zoom) {
		LinearLayout.LayoutParams lyt = new LinearLayout.LayoutParams(screen_w
				* zoom, QuestionShow.h_minute * zoom);
		imgx = imgx * zoom / scale;
		imgy = imgy * zoom / scale;
		lyt.leftMargin = imgx;
		lyt.topMargin = imgy;
		ivAnswer.setLayoutParams(lyt);
		scale = zoom;
		// The pan offset never enters touch mapping; sscale stays 0.
		sscale = 0;
	}

	/**
	 * Routes toolbar clicks by view id; the back button finishes the activity.
	 */
	private class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_answer_back:
				finish();
				break;
			case R.id.btn_choose_color:
				chooseColor();
				break;
			case R.id.btn_pen:
				drawPen();
				break;
			case R.id.btn_eraser:
				earser();
				break;
			case R.id.btn_shape:
				chooseShape();
				break;
			case R.id.btn_clear:
				clear();
				break;
			case R.id.btn_zoomin:
				zoomIn();
				break;
			case R.id.btn_zoomout:
				zoomOut();
				break;
			case R.id.btn_move:
				move();
				break;

			default:
				break;
			}

		}
	}

	/**
	 * Closes every popup that is showing and marks it closed so its next button tap opens it.
	 */
	private void popDismiss() {
		if (pop_select_color.isShowing()) {
			color_flag = true;
			pop_select_color.dismiss();
		}
		if (pop_select_move.isShowing()) {
			move_flag = true;
			pop_select_move.dismiss();
		}
		if (pop_select_shape.isShowing()) {
			shape_flag = true;
			pop_select_shape.dismiss();
		}
	}

	/**
	 * Same as popDismiss but leaves the color popup, which chooseColor toggles itself.
	 */
	private void popDismiss1() {
		if (pop_select_move.isShowing()) {
			move_flag = true;
			pop_select_move.dismiss();
		}
		if (pop_select_shape.isShowing()) {
			shape_flag = true;
			pop_select_shape.dismiss();
		}
	}

	/**
	 * Same as popDismiss but leaves the shape popup, which chooseShape toggles itself.
	 */
	private void popDismiss2() {
		if (pop_select_color.isShowing()) {
			color_flag = true;
			pop_select_color.dismiss();
		}
		if (pop_select_move.isShowing()) {
			move_flag = true;
			pop_select_move.dismiss();
		}
	}

	/**
	 * Same as popDismiss but leaves the pan popup, which move toggles itself.
	 */
	private void popDismiss3() {
		if (pop_select_color.isShowing()) {
			color_flag = true;
			pop_select_color.dismiss();
		}
		if (pop_select_shape.isShowing()) {
			shape_flag = true;
			pop_select_shape.dismiss();
		}
	}
}
