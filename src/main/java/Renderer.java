import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts. Each glyph is cut from the font sheet with drawRegion; its rectangle and advance
 * come from the font pack (GameCanvas.loadFont). Glyph rectangles are cells hanging from the top
 * of the line. drawWrapped lays text out in the viewport, wrapping at spaces and '\n'.
 */
public final class Renderer
{
    /* Шрифты 0 и 1: символы по номерам, прямоугольники (x, y, w, h), ширины, лист и высота */
    private static String[]  fontLetters = new String[2];
    private static short[][] fontRects   = new short[2][];
    private static byte[][]  fontWidths  = new byte[2][];
    private static Image[]   fontImages  = new Image[2];
    private static int[]     fontHeights = new int[2];

    /* Текущий шрифт */
    private static int       font;

    /* Графический контекст текущего кадра */
    private static Graphics  graphics;

    /* Окно для текста с переносами */
    private static int       viewX;
    private static int       viewY;
    private static int       viewWidth;
    private static int       viewHeight;

    /**
     * letters is the UTF-8 string of the font's characters in glyph order; offsets holds x, y, w, h
     * in the sheet for each glyph; widths the advance of each glyph. The font's height is its
     * tallest glyph.
     */
    public static void loadFont(byte[] letters, short[] offsets, byte[] widths, Image image, int id)
    {
        try
        {
            fontLetters[id] = new String(letters, "UTF-8");
        }
        catch (Exception e)
        {
            fontLetters[id] = new String(letters);
        }
        fontRects[id] = offsets;
        fontWidths[id] = widths;
        fontImages[id] = image;

        int h = 0;
        for (int i = 3; i < offsets.length; i += 4)
        {
            if (offsets[i] > h)
                h = offsets[i];
        }
        fontHeights[id] = h;
    }

    public static void setFont(int id)
    {
        font = id;
    }

    /* Контекст, на котором рисуется текст до следующего вызова */
    public static void begin(Graphics g)
    {
        graphics = g;
    }

    /* Все символы одной высоты: выравнивать в строке нечего */
    public static void setAnchor(int anchor)
    {
    }

    public static int getLineHeight()
    {
        return fontHeights[font] + 2;
    }

    /**
     * Draws one line of text placed by a Graphics anchor (0 is TOP | LEFT; BASELINE counts as
     * BOTTOM).
     */
    public static void drawText(String s, int x, int y, int anchor)
    {
        int w = textWidth(s, 0, s.length());
        if ((anchor & Graphics.HCENTER) != 0)
            x -= w / 2;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= w;

        if ((anchor & Graphics.VCENTER) != 0)
            y -= fontHeights[font] / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
            y -= fontHeights[font];

        drawChars(s, 0, s.length(), x, y);
    }

    public static void setViewport(int x, int y, int w, int h)
    {
        viewX = x;
        viewY = y;
        viewWidth = w;
        viewHeight = h;
    }

    /**
     * Draws text wrapped to the viewport's width, starting yOffset px below its top (callers pass
     * -scrollOffset), clipped to the viewport; the clip is restored afterwards. align 0 puts lines
     * at the left edge, 1 centres them. flag is unused (every caller passes false).
     */
    public static void drawWrapped(String text, int yOffset, int align, boolean flag)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(viewX, viewY, viewWidth, viewHeight);

        int lineHeight = getLineHeight();
        int y = viewY + yOffset;
        int start = 0;
        while (start < text.length() && y < viewY + viewHeight)
        {
            int end = lineEnd(text, start, viewWidth);
            // строки выше окна только пропускаются
            if (y + lineHeight > viewY)
            {
                int x = viewX;
                if (align == 1)
                    x += (viewWidth - textWidth(text, start, end)) / 2;
                drawChars(text, start, end, x, y);
            }
            y += lineHeight;
            start = nextLine(text, end);
        }
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The number of lines drawWrapped makes of text in a viewport width px wide.
     */
    public static int measureHeight(String text, int width)
    {
        int lines = 0;
        int start = 0;
        while (start < text.length())
        {
            start = nextLine(text, lineEnd(text, start, width));
            lines++;
        }
        return lines;
    }

    /**
     * End of the line that starts at start: a '\n', the last space before the line grows wider
     * than width, or the end of the text. A word wider than width alone is cut where it overflows.
     */
    private static int lineEnd(String s, int start, int width)
    {
        int space = -1;
        int w = 0;
        for (int i = start; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c == '\n')
                return i;
            if (c == ' ')
                space = i;
            w += advance(c);
            if (w > width && i > start)
                return space > start ? space : i;
        }
        return s.length();
    }

    /* Начало следующей строки: пробел или '\n', на котором строка кончилась, пропускается */
    private static int nextLine(String s, int end)
    {
        if (end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n'))
            return end + 1;
        return end;
    }

    /* Номер символа в шрифте; -1, если символа нет */
    private static int glyph(char c)
    {
        int i = fontLetters[font].indexOf(c);
        if (i * 4 + 3 >= fontRects[font].length || i >= fontWidths[font].length)
            return -1;
        return i;
    }

    /* Ширина символа; неизвестный символ занимает место пробела */
    private static int advance(char c)
    {
        int i = glyph(c);
        if (i < 0)
            i = glyph(' ');
        return i < 0 ? 0 : fontWidths[font][i] & 0xff;
    }

    private static int textWidth(String s, int start, int end)
    {
        int w = 0;
        for (int i = start; i < end; i++)
            w += advance(s.charAt(i));
        return w;
    }

    /* Рисует символы start..end-1, (x, y) - левый верхний угол строки */
    private static void drawChars(String s, int start, int end, int x, int y)
    {
        short[] rects = fontRects[font];
        for (int i = start; i < end; i++)
        {
            char c = s.charAt(i);
            int n = glyph(c) * 4;
            if (n >= 0 && rects[n + 2] > 0 && rects[n + 3] > 0)
            {
                // 0 = Sprite.TRANS_NONE
                graphics.drawRegion(fontImages[font], rects[n], rects[n + 1], rects[n + 2], rects[n + 3],
                                    0, x, y, Graphics.TOP | Graphics.LEFT);
            }
            x += advance(c);
        }
    }
}
