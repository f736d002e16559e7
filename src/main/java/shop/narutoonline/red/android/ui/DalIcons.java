/*
 * Builds Android Drawables for a fixed set of icon kinds by drawing strokes and fills in 24-unit
 * grid coordinates. icon() raises the requested size to a minimum and wraps the kind and color in
 * an IconDrawable. That drawable keeps two shared paints, an outline stroke and a solid fill, both
 * set to the given color. At draw time the canvas is moved to the bounds' top-left corner and
 * scaled so 24 units span the shorter side. A switch then hands the canvas to one helper per kind,
 * and every helper relies on that transform already being in place.
 */
package shop.narutoonline.red.android.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Line-based vector icons for the tv chrome, drawn directly on a canvas.
 *
 *  - Paths are in a 24x24 grid and scaled to whatever Rect they are drawn into.
 *  - Strokes are rounded (Cap.ROUND, Join.ROUND).
 */
public final class DalIcons {

    /**
     * Each constant needs its own case in IconDrawable.draw, or that icon renders blank.
     */
    public enum Kind {
        // brand mark
        BRAND_MARK,
        // sidebar
        LIVE_TV, MOVIE, SERIES, FAVORITES, FAVORITES_FILLED, HISTORY, ACCOUNT, REFRESH, SETTINGS, EXIT, LOCK,
        // transport
        PLAY, PAUSE, ARROW_LEFT, ARROW_RIGHT, CHEVRON_LEFT, CHEVRON_RIGHT,
        // glyphs
        SEARCH, DOC,
        // player chrome
        EXPAND, SHRINK, ASPECT, PIP, FOOTBALL, CHANNELS, GUIDE, EYE, EYE_OFF,
        // media transport
        SEEK_BACK, SEEK_FWD,
        GOOGLE_CAST, GOOGLE_CAST_ACTIVE,
        // app chrome extras
        BOLT, INFO, DOWNLOAD, CC, CLOSE
    }

    private DalIcons() { }

    /**
     * The size is clamped to at least 12 px, so px = 8 becomes 12 while px = 48 stays 48; it is
     * only the intrinsic size, and the drawn size follows the bounds.
     */
    public static Drawable icon(Kind kind, int px, int color) {
        return new IconDrawable(kind, Math.max(12, px), color);
    }

    /**
     * Holds one kind and one color for its whole life; setAlpha and setColorFilter reach only the
     * shared stroke and fill paints.
     */
    private static final class IconDrawable extends Drawable {

        private final Kind kind;
        /**
         * Reported as both intrinsic dimensions, and also used as the drawing size when the bounds
         * are empty.
         */
        private final int sizePx;
        /**
         * The shared outline paint used by most helpers; drawGoogleCast sets its width again, so a
         * helper that changes the width should restore it.
         */
        private final Paint stroke;
        private final Paint fill;

        IconDrawable(Kind kind, int sizePx, int color) {
            this.kind = kind;
            this.sizePx = sizePx;
            stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setColor(color);
            stroke.setStrokeCap(Paint.Cap.ROUND);
            stroke.setStrokeJoin(Paint.Join.ROUND);
            // The width is in grid units and is scaled with the canvas; with 48 px bounds the
            // scale is 2, so lines come out about 3.8 px wide.
            stroke.setStrokeWidth(1.9f);

            fill = new Paint(Paint.ANTI_ALIAS_FLAG);
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(color);
        }

        @Override public int getIntrinsicWidth() { return sizePx; }
        @Override public int getIntrinsicHeight() { return sizePx; }
        @Override public void setAlpha(int alpha) { stroke.setAlpha(alpha); fill.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { stroke.setColorFilter(cf); fill.setColorFilter(cf); }
        /**
         * Reported as translucent because the icons leave most of their square transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        @Override
        public void draw(Canvas c) {
            int availW = getBounds().width();
            int availH = getBounds().height();
            // fall back to the intrinsic size when the bounds are empty
            if (availW <= 0 || availH <= 0) {
                availW = sizePx;
                availH = sizePx;
            }

            // save and restore must stay paired around the transform, or the translate and scale
            // would leak into whatever the host draws next on this canvas.
            c.save();
            // The icon is anchored at the bounds' top-left corner, not centered, even when the
            // fallback size is in use.
            c.translate(getBounds().left, getBounds().top);
            // The shorter side drives the scale, so the icon stays square; bounds of 48x36 give s
            // = 36 / 24 = 1.5, and the icon fills the left 36x36 area.
            float s = Math.min(availW, availH) / 24f;
            c.scale(s, s);

            switch (kind) {
                case BRAND_MARK:
                    drawBrandMark(c); break;
                case GOOGLE_CAST: drawGoogleCast(c, false); break;
                case GOOGLE_CAST_ACTIVE: drawGoogleCast(c, true); break;
                case LIVE_TV: drawLiveTv(c); break;
                case MOVIE: drawMovie(c); break;
                case SERIES: drawSeries(c); break;
                case FAVORITES: drawHeart(c, false); break;
                case FAVORITES_FILLED: drawHeart(c, true); break;
                case HISTORY: drawHistory(c); break;
                case ACCOUNT: drawAccount(c); break;
                case REFRESH: drawRefresh(c); break;
                case SETTINGS: drawSettings(c); break;
                case EXIT: drawExit(c); break;
                case LOCK: drawLock(c); break;
                case PLAY: drawPlay(c); break;
                case PAUSE: drawPause(c); break;
                case ARROW_LEFT: drawArrow(c, true); break;
                case ARROW_RIGHT: drawArrow(c, false); break;
                case CHEVRON_LEFT: drawChevron(c, true); break;
                case CHEVRON_RIGHT: drawChevron(c, false); break;
                case SEARCH: drawSearch(c); break;
                case DOC: drawDoc(c); break;
                case EXPAND: drawExpand(c); break;
                case SHRINK: drawShrink(c); break;
                case ASPECT: drawAspect(c); break;
                case PIP: drawPip(c); break;
                case FOOTBALL: drawFootball(c); break;
                case CHANNELS: drawChannels(c); break;
                case GUIDE: drawGuide(c); break;
                case EYE: drawEye(c, false); break;
                case EYE_OFF: drawEye(c, true); break;
                case SEEK_BACK: drawSeek(c, true); break;
                case SEEK_FWD: drawSeek(c, false); break;
                case BOLT: drawBolt(c); break;
                case INFO: drawInfo(c); break;
                case DOWNLOAD: drawDownload(c); break;
                case CC: drawCc(c); break;
                // Close is drawn inline as two diagonals that cross at the grid centre (12,12).
                case CLOSE:
                    c.drawLine(6, 6, 18, 18, stroke);
                    c.drawLine(18, 6, 6, 18, stroke);
                    break;
                // Any kind without a case falls here and draws nothing, without error.
                default: break;
            }

            c.restore();
        }

        // brand mark, a dark play glyph inside a tile rounded on the right.
        private void drawBrandMark(Canvas c) {
            // This helper uses its own fixed-color paints, so the icon's color argument, setAlpha
            // and setColorFilter do not affect the brand mark.
            Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
            bg.setColor(0xFFFF244C);
            bg.setStyle(Paint.Style.FILL);
            Path tile = new Path();
            tile.moveTo(3, 4);
            tile.lineTo(14, 4);
            // Two quadratic curves, one through control point (21,4) and one through (21,20), meet
            // at (21,12) and round only the right edge; the left corners stay square.
            tile.quadTo(21, 4f, 21, 12f);
            tile.quadTo(21, 20, 14, 20);
            tile.lineTo(3, 20);
            tile.close();
            c.drawPath(tile, bg);

            Paint play = new Paint(Paint.ANTI_ALIAS_FLAG);
            play.setColor(0xFF080C18);
            play.setStyle(Paint.Style.FILL);
            Path tri = new Path();
            tri.moveTo(9f, 8.2f);
            tri.lineTo(16.2f, 12f);
            tri.lineTo(9f, 15.8f);
            tri.close();
            c.drawPath(tri, play);
        }

        private void drawGoogleCast(Canvas c, boolean active) {
            // The width is set back to the constructor's 1.9 before the outline is drawn.
            stroke.setStrokeWidth(1.9f);

            // The translucent fill, at 0x66 alpha, is drawn before the outline so the outline's
            // stroke sits on top of it.
            if (active) {
                Paint screen = new Paint(Paint.ANTI_ALIAS_FLAG);
                screen.setStyle(Paint.Style.FILL);
                screen.setColor(0x66FF3658);
                c.drawRoundRect(new RectF(2f, 4f, 22f, 20f), 2.2f, 2.2f, screen);
            }

            Path screen = new Path();
            // The outline is an open path from (2,8.2) round the top and right edges to (14.5,20),
            // which leaves the bottom-left corner clear for the signal arcs.
            screen.moveTo(2f, 8.2f); screen.lineTo(2f, 6f); screen.quadTo(2f, 4f, 4f, 4f);
            screen.lineTo(20f, 4f); screen.quadTo(22f, 4f, 22f, 6f); screen.lineTo(22f, 18f);
            screen.quadTo(22f, 20f, 20f, 20f); screen.lineTo(14.5f, 20f);
            c.drawPath(screen, this.stroke);

            if (active) {
                Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
                dot.setStyle(Paint.Style.FILL);
                dot.setColor(0xFFFF5572);
                // The bright inner panel is drawn after the outline but before the arcs, so the
                // arcs stay visible over its corner.
                c.drawRoundRect(new RectF(6.5f, 7.2f, 18.8f, 16.5f), 1.2f, 1.2f, dot);
            }

            // Both arcs share the centre (2,20), with radius 5 and then radius 9, and sweep from
            // straight up (-90°) to the right (0°). That gives quarter rings that spread from the
            // dot near the bottom-left corner.
            c.drawArc(new RectF(-3f, 15f, 7f, 25f), -90f, 90f, false, this.stroke);
            c.drawArc(new RectF(-7f, 11f, 11f, 29f), -90f, 90f, false, this.stroke);
            c.drawCircle(2.6f, 19.4f, 1.4f, fill);
        }

        private void drawLiveTv(Canvas c) {
            // Live TV: a set with antennae, a live dot and broadcast rings.
            c.drawRoundRect(new RectF(2.5f, 7, 21.5f, 20.5f), 2.5f, 2.5f, stroke);
            Path ant = new Path(); ant.moveTo(8.5f, 3.5f); ant.lineTo(12, 7); ant.lineTo(15.5f, 3.5f);
            c.drawPath(ant, stroke);
            c.drawCircle(9.2f, 13.75f, 1.5f, fill);
            // Both ring ovals are centred at y 13.75, the same height as the live dot, and their
            // sweeps of about ±50° around 0° make them open to the right. The first oval is
            // centred at x 12.8, the second at x 15.4.
            c.drawArc(new RectF(9.7f, 10.7f, 15.9f, 16.8f), -50f, 100f, false, stroke);
            c.drawArc(new RectF(10, 8.6f, 20.8f, 18.9f), -52f, 104f, false, stroke);
        }

        private void drawMovie(Canvas c) {
            // clean cinema card, title bar, faint perforation marks, centered play notch.
            c.drawRoundRect(new RectF(3, 4, 21, 20), 2.4f, 2.4f, stroke);
            c.drawLine(3, 9.5f, 21, 9.5f, stroke);
            // The two short lines slant from the top edge down to the title bar, forming the
            // perforation marks.
            c.drawLine(7.5f, 4, 9.5f, 9.5f, stroke);
            c.drawLine(14, 4, 16, 9.5f, stroke);
            Path play = new Path();
            play.moveTo(10.2f, 12);
            play.lineTo(10.2f, 17.2f);
            play.lineTo(15, 14.6f);
            play.close();
            c.drawPath(play, fill);
        }

        private void drawSeries(Canvas c) {
            // Show cards stacked behind the front player.
            c.drawLine(6.5f, 4.5f, 17.5f, 4.5f, stroke);
            c.drawLine(4.5f, 7.5f, 19.5f, 7.5f, stroke);
            c.drawRoundRect(new RectF(3, 10.5f, 21, 20.5f), 2.2f, 2.2f, stroke);
            Path play = new Path();
            play.moveTo(10.4f, 13.4f);
            play.lineTo(10.4f, 17.6f);
            play.lineTo(14.5f, 15.5f);
            play.close();
            c.drawPath(play, fill);
        }

        private void drawHeart(Canvas c, boolean filled) {
            Path h = new Path();
            // The outline starts and ends at the bottom tip (12,20.2) and dips to (12,8) between
            // the lobes; mirrored control points on each side keep the shape symmetric.
            h.moveTo(12, 20.2f);
            h.cubicTo(4.6f, 15.6f, 2.4f, 11.4f, 3, 8);
            h.cubicTo(3.6f, 4.8f, 7.2f, 4.2f, 9.4f, 5.4f);
            h.cubicTo(10.6f, 6, 11.4f, 7, 12, 8);
            h.cubicTo(12.6f, 7, 13.4f, 6, 14.6f, 5.4f);
            h.cubicTo(16.8f, 4.2f, 20.4f, 4.8f, 21, 8);
            h.cubicTo(21.6f, 11.4f, 19.4f, 15.6f, 12, 20.2f);
            h.close();
            // In the filled case the fill goes first and the stroke after, so the filled heart
            // keeps the same outline width as the empty one.
            if (filled) c.drawPath(h, fill);
            c.drawPath(h, stroke);
        }

        private void drawHistory(Canvas c) {
            // Counterclockwise history ring with an arrow and clock hands.
            c.drawArc(new RectF(3.5f, 3.5f, 20.5f, 20.5f), -140f, 315f, false, stroke);
            Path back = new Path();
            back.moveTo(3.5f, 4.2f);
            back.lineTo(3.5f, 8.5f);
            back.lineTo(7.8f, 8.5f);
            c.drawPath(back, stroke);
            Path hands = new Path();
            hands.moveTo(12, 7.8f);
            // The hands run from 12 o'clock down to the centre, then out towards the lower right.
            hands.lineTo(12, 12.3f);
            hands.lineTo(15, 14.1f);
            c.drawPath(hands, stroke);
        }

        private void drawAccount(Canvas c) {
            c.drawCircle(12, 8, 3.6f, stroke);
            // The oval is centred at (12,19.75) and its bottom reaches past the grid, but the
            // sweep from 195° to 345° keeps only the upper curve, which reads as shoulders.
            c.drawArc(new RectF(4.5f, 13.5f, 19.5f, 26), 195f, 150f, false, stroke);
        }

        private void drawRefresh(Canvas c) {
            // The ring covers 12° to 317°, so its gap sits at the upper right, where the arrow
            // corner at (21,9) points back onto it.
            c.drawArc(new RectF(3, 3, 21, 21), 12f, 305f, false, stroke);
            Path arrow = new Path();
            arrow.moveTo(21, 3.2f); arrow.lineTo(21, 9); arrow.lineTo(15.2f, 9);
            c.drawPath(arrow, stroke);
        }

        private void drawSettings(Canvas c) {
            c.drawCircle(12, 12, 3.2f, stroke);
            c.drawCircle(12, 12, 7.2f, stroke);
            for (int i = 0; i < 8; i++) {
                // The angle is rounded to float and then widened back to double; the spokes fall
                // every 45°, so i = 2 gives π/2 and a spoke from (12,19.2) to (12,21.8).
                double a = (float) (i * Math.PI / 4.0);
                float x1 = 12 + (float) Math.cos(a) * 7.2f, y1 = 12 + (float) Math.sin(a) * 7.2f;
                float x2 = 12 + (float) Math.cos(a) * 9.8f, y2 = 12 + (float) Math.sin(a) * 9.8f;
                c.drawLine(x1, y1, x2, y2, stroke);
            }
        }

        private void drawExit(Canvas c) {
            // door with an arrow pointing out, for exiting the app
            Path door = new Path();
            // The door is an open bracket from (9,20) round the left side to (9,4), which leaves
            // its right side open for the arrow.
            door.moveTo(9, 20);
            door.lineTo(5, 20);
            door.quadTo(3, 20f, 3, 18f);
            door.lineTo(3, 6f);
            door.quadTo(3, 4f, 5, 4f);
            door.lineTo(9, 4f);
            c.drawPath(door, stroke);
            // The shaft stops at 20.5, just short of the head's tip at x 21, so the round cap does
            // not poke past the point.
            c.drawLine(9, 12, 20.5f, 12, stroke);
            Path arrow = new Path();
            arrow.moveTo(16, 7); arrow.lineTo(21, 12f); arrow.lineTo(16, 17f);
            c.drawPath(arrow, stroke);
        }

        private void drawLock(Canvas c) {
            c.drawRoundRect(new RectF(4.5f, 11, 19.5f, 20.5f), 2.2f, 2.2f, stroke);
            // The shackle is the top half of a circle centred at (12,7.5) with radius 4. The two
            // side lines carry its ends down to the top of the body at y 11.
            c.drawArc(new RectF(8, 3.5f, 16, 11.5f), 180f, 180f, false, stroke);
            c.drawLine(8, 7.5f, 8, 11, stroke);
            c.drawLine(16, 7.5f, 16, 11, stroke);
            c.drawCircle(12, 15.75f, 1.3f, fill);
        }

        private void drawPlay(Canvas c) {
            Path p = new Path();
            p.moveTo(7, 4.5f);
            p.lineTo(19.5f, 12f);
            p.lineTo(7, 19.5f);
            p.close();
            c.drawPath(p, fill);
        }

        private void drawPause(Canvas c) {
            // The two bars are each 4.2 units wide with a 3.6-unit gap, symmetric about x 12.
            c.drawRoundRect(new RectF(6, 5, 10.2f, 19), 1f, 1f, fill);
            c.drawRoundRect(new RectF(13.8f, 5, 18, 19), 1f, 1f, fill);
        }

        private void drawArrow(Canvas c, boolean left) {
            // The shaft is the same in both directions; only the head's vertex moves to the chosen
            // end.
            c.drawLine(5, 12, 19, 12, stroke);
            Path head = new Path();
            if (left) { head.moveTo(11, 6); head.lineTo(5, 12); head.lineTo(11, 18); }
            else { head.moveTo(13, 6); head.lineTo(19, 12); head.lineTo(13, 18); }
            c.drawPath(head, stroke);
        }

        private void drawChevron(Canvas c, boolean left) {
            Path p = new Path();
            if (left) { p.moveTo(15, 6); p.lineTo(9, 12); p.lineTo(15, 18); }
            else { p.moveTo(9, 6); p.lineTo(15, 12); p.lineTo(9, 18); }
            c.drawPath(p, stroke);
        }

        private void drawSearch(Canvas c) {
            c.drawCircle(10.8f, 10.8f, 6.8f, stroke);
            // The handle starts 5√2 ≈ 7.07 units from the lens centre, just outside the 6.8
            // radius, so it leaves a small gap from the rim.
            c.drawLine(15.8f, 15.8f, 20.4f, 20.4f, stroke);
        }

        private void drawDoc(Canvas c) {
            Path doc = new Path();
            doc.moveTo(14, 3);
            doc.lineTo(7, 3);
            doc.quadTo(5f, 3f, 5f, 5f);
            doc.lineTo(5, 19f);
            doc.quadTo(5f, 21f, 7f, 21f);
            doc.lineTo(17f, 21f);
            doc.quadTo(19f, 21f, 19f, 19f);
            doc.lineTo(19f, 8f);
            // Closing the path draws the diagonal from (19,8) back to (14,3), which cuts the
            // folded corner; the two lines below then draw the fold's inner edges.
            doc.close();
            c.drawPath(doc, stroke);
            c.drawLine(14, 3, 14, 8, stroke);
            c.drawLine(14, 8, 19, 8, stroke);
            c.drawLine(9, 13, 15, 13, stroke);
            c.drawLine(9, 17, 13, 17, stroke);
        }

        private void drawExpand(Canvas c) {
            // expand: two corners pointing outward
            Path ne = new Path(); ne.moveTo(15, 3); ne.lineTo(21, 3); ne.lineTo(21, 9);
            // Each corner bracket gets a diagonal from its outer point towards the centre, which
            // makes it read as an arrow pointing outward.
            c.drawPath(ne, stroke); c.drawLine(21, 3, 14, 10, stroke);
            Path sw = new Path(); sw.moveTo(9, 21); sw.lineTo(3, 21); sw.lineTo(3, 15);
            c.drawPath(sw, stroke); c.drawLine(3, 21, 10, 14, stroke);
        }

        private void drawShrink(Canvas c) {
            // shrink: two corners pulled inward
            Path sw = new Path(); sw.moveTo(4, 14); sw.lineTo(10, 14); sw.lineTo(10, 20);
            // Here the brackets' vertices sit near the centre and the diagonals run out to the
            // grid corners, the reverse of drawExpand.
            c.drawPath(sw, stroke); c.drawLine(10, 14, 3, 21, stroke);
            Path ne = new Path(); ne.moveTo(20, 10); ne.lineTo(14, 10); ne.lineTo(14, 4);
            c.drawPath(ne, stroke); c.drawLine(14, 10, 21, 3, stroke);
        }

        private void drawAspect(Canvas c) {
            // aspect ratio: a frame with two inner corner marks
            c.drawRoundRect(new RectF(3, 5, 21, 19), 2.2f, 2.2f, stroke);
            Path l = new Path(); l.moveTo(7, 12); l.lineTo(7, 9); l.lineTo(10, 9); c.drawPath(l, stroke);
            Path r = new Path(); r.moveTo(17, 12); r.lineTo(17, 15); r.lineTo(14, 15); c.drawPath(r, stroke);
        }

        private void drawPip(Canvas c) {
            // picture in picture: a big screen with a small floating window
            c.drawRoundRect(new RectF(3, 4, 21, 18), 2.2f, 2.2f, stroke);
            // The small window is filled and sits in the lower right of the big frame.
            c.drawRoundRect(new RectF(12, 10.5f, 19f, 15.5f), 1.1f, 1.1f, fill);
        }

        private void drawFootball(Canvas c) {
            // ball with a pentagon patch and stitching hints
            c.drawCircle(12, 12, 8.8f, stroke);
            Path pent = new Path();
            // The pentagon's five corners each get one stitch line out to the ball's edge (radius
            // 8.8 around 12,12), except the two lower corners, whose lines angle down and out.
            pent.moveTo(12, 7.6f); pent.lineTo(16.2f, 10.6f); pent.lineTo(14.6f, 15.4f);
            pent.lineTo(9.4f, 15.4f); pent.lineTo(7.8f, 10.6f); pent.close();
            c.drawPath(pent, stroke);
            c.drawLine(12, 3.2f, 12, 7.6f, stroke);
            c.drawLine(12, 15.4f, 12, 20.8f, stroke);
            c.drawLine(3.6f, 9.6f, 7.8f, 10.6f, stroke);
            c.drawLine(20.4f, 9.6f, 16.2f, 10.6f, stroke);
            c.drawLine(6.8f, 19.2f, 9.4f, 15.4f, stroke);
            c.drawLine(17.2f, 19.2f, 14.6f, 15.4f, stroke);
        }

        private void drawChannels(Canvas c) {
            // channel picker: a rounded screen with two list lines
            c.drawRoundRect(new RectF(3, 5, 21, 19), 2.8f, 2.8f, stroke);
            c.drawLine(7, 9.5f, 17, 9.5f, stroke);
            c.drawLine(7, 14f, 13.5f, 14f, stroke);
        }

        private void drawGuide(Canvas c) {
            // tv guide: an open book of listings
            c.drawLine(12, 6, 12, 20, stroke);
            Path pages = new Path();
            // The page edges dip from y 4.5 to 7 and 20.5 at the spine, x 12, through quadratic
            // curves, so the book looks open.
            pages.moveTo(3, 4.5f); pages.lineTo(8.5f, 4.5f); pages.quadTo(12, 4.5f, 12f, 7f);
            pages.quadTo(12f, 4.5f, 15.5f, 4.5f); pages.lineTo(21, 4.5f); pages.lineTo(21, 18.5f);
            pages.lineTo(15.5f, 18.5f); pages.quadTo(12f, 18.5f, 12f, 20.5f); pages.quadTo(12f, 18.5f, 8.5f, 18.5f);
            pages.lineTo(3, 18.5f); pages.close();
            c.drawPath(pages, stroke);
        }

        private void drawEye(Canvas c, boolean closed) {
            Path eye = new Path();
            eye.moveTo(2f, 12f);
            eye.cubicTo(5.5f, 6.5f, 9f, 5f, 12f, 5f);
            eye.cubicTo(15f, 5f, 18.5f, 6.5f, 22f, 12f);
            eye.cubicTo(18.5f, 17.5f, 15f, 19f, 12f, 19f);
            eye.cubicTo(9f, 19f, 5.5f, 17.5f, 2f, 12f);
            eye.close();
            c.drawPath(eye, stroke);
            c.drawCircle(12f, 12f, 3f, stroke);
            // The slash is added over the full eye, not used in place of it, so EYE_OFF differs
            // from EYE only by this diagonal.
            if (closed) c.drawLine(4f, 4f, 20f, 20f, stroke);
        }

        private void drawSeek(Canvas c, boolean back) {
            // a ring with an arrow head, seek back or forward
            c.drawArc(new RectF(4, 4, 20, 20), back ? -130f : -50f, back ? 310f : -310f, false, stroke);
            Path head = new Path();
            if (back) { head.moveTo(4, 7); head.lineTo(4, 12); head.lineTo(9, 12); }
            else { head.moveTo(20, 7); head.lineTo(20, 12); head.lineTo(15, 12); }
            c.drawPath(head, stroke);
        }

        private void drawBolt(Canvas c) {
            // The gold color is fixed here, so the bolt ignores the icon's color argument,
            // setAlpha and setColorFilter.
            Paint gold = new Paint(Paint.ANTI_ALIAS_FLAG);
            gold.setStyle(Paint.Style.FILL); gold.setColor(0xFFFACC15);
            Path b = new Path();
            b.moveTo(13.5f, 2.5f); b.lineTo(5.5f, 13f); b.lineTo(11.5f, 13f);
            b.lineTo(10.5f, 21.5f); b.lineTo(18.5f, 11f); b.lineTo(12.5f, 11f); b.close();
            c.drawPath(b, gold);
        }

        private void drawInfo(Canvas c) {
            c.drawCircle(12, 12, 9f, stroke);
            // The stem starts at y 11, below the dot at 7.8 with radius 1.1, so the dot and stem
            // stay separate.
            c.drawLine(12, 11, 12, 16, stroke);
            c.drawCircle(12, 7.8f, 1.1f, fill);
        }

        private void drawDownload(Canvas c) {
            c.drawLine(12, 3f, 12, 15f, stroke);
            Path v = new Path();
            // The chevron's tip meets the shaft's lower end at (12,15), forming one downward arrow
            // above the base line at y 20.
            v.moveTo(7f, 10); v.lineTo(12f, 15f); v.lineTo(17f, 10f);
            c.drawPath(v, stroke);
            c.drawLine(5f, 20f, 19f, 20f, stroke);
        }

        private void drawCc(Canvas c) {
            // captions: box with C C
            c.drawRoundRect(new RectF(2.5f, 5, 21.5f, 19), 2.5f, 2.5f, stroke);
            // Each arc sweeps 270° from 45° to 315°, which leaves a 90° opening on the right, like
            // the letter C.
            c.drawArc(new RectF(6.2f, 9f, 11f, 15f), 45f, 270f, false, stroke);
            c.drawArc(new RectF(13f, 9f, 17.8f, 15f), 45f, 270f, false, stroke);
        }
    }
}
