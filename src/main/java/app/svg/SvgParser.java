package app.svg;

import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SVG tag of an annotation element into app.svg elements (PageHelper draws them on a
 * page image). The tags the elements write are read back: g, image, textArea, rect, circle,
 * ellipse, line, path and audio, with their geometry, "id", "style" (plus fill / stroke / stroke-width
 * attributes) and, for text, the text content. Other tags are skipped with their content; an
 * enclosing svg tag is read through.
 */
public final class SvgParser {
    private static final Pattern ROTATE = Pattern.compile("rotate\\(\\s*(-?[0-9.]+)");

    private final List<SvgElement> elements = new ArrayList<>();

    private SvgParser() {
    }

    /**
     * The top-level elements, in document order (group children are inside their group).
     */
    public List<SvgElement> getElements() {
        return elements;
    }

    public static SvgParser parse(String svgTag) throws XmlPullParserException, IOException {
        SvgParser result = new SvgParser();
        if (TextUtils.isEmpty(svgTag)) {
            return result;
        }
        XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
        parser.setInput(new StringReader(svgTag));
        Deque<GroupElement> groups = new ArrayDeque<>();
        TextAreaShape text = null;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                String tag = parser.getName();
                SvgElement element = create(parser, tag);
                if (element == null) {
                    if (!"svg".equalsIgnoreCase(tag)) {
                        skip(parser);
                    }
                } else {
                    GroupElement parent = groups.peek();
                    if (parent != null) {
                        if (parent.getChildren() == null) {
                            parent.setChildren(new ArrayList<SvgElement>());
                        }
                        parent.getChildren().add(element);
                        element.setParent(parent);
                    } else {
                        result.elements.add(element);
                    }
                    if (element instanceof GroupElement) {
                        groups.push((GroupElement) element);
                    } else if (element instanceof TextAreaShape) {
                        text = (TextAreaShape) element;
                    } else {
                        element.updatePath();
                    }
                }
            } else if (event == XmlPullParser.TEXT && text != null) {
                text.setText(parser.getText());
            } else if (event == XmlPullParser.END_TAG) {
                String tag = parser.getName();
                if ("g".equalsIgnoreCase(tag) && !groups.isEmpty()) {
                    groups.pop();
                } else if (text != null && "textArea".equalsIgnoreCase(tag)) {
                    text.updatePath();
                    text = null;
                }
            }
            event = parser.next();
        }
        return result;
    }

    private static SvgElement create(XmlPullParser parser, String tag) {
        SvgElement element;
        switch (tag.toLowerCase(Locale.US)) {
            case "g":
                element = new GroupElement();
                break;
            case "image": {
                ImageElement image = new ImageElement();
                image.setX(number(parser, "x"));
                image.setY(number(parser, "y"));
                image.setWidth(number(parser, "width"));
                image.setHeight(number(parser, "height"));
                image.setFileName(parser.getAttributeValue(null, "xlink:href"));
                String transform = parser.getAttributeValue(null, "transform");
                if (transform != null) {
                    Matcher m = ROTATE.matcher(transform);
                    if (m.find()) {
                        image.setRotation((int) Float.parseFloat(m.group(1)));
                    }
                }
                element = image;
                break;
            }
            case "textarea": {
                TextAreaShape text = new TextAreaShape();
                text.setX(number(parser, "x"));
                text.setY(number(parser, "y"));
                text.setWidth(number(parser, "width"));
                text.setHeight(number(parser, "height"));
                text.setPlaceholder(parser.getAttributeValue(null, "placeholder"));
                element = text;
                break;
            }
            case "rect": {
                RectElement rect = new RectElement();
                rect.setX(number(parser, "x"));
                rect.setY(number(parser, "y"));
                rect.setWidth(number(parser, "width"));
                rect.setHeight(number(parser, "height"));
                rect.setRx(number(parser, "rx"));
                rect.setRy(number(parser, "ry"));
                element = rect;
                break;
            }
            case "circle":
            case "ellipse": {
                CircleElement circle = new CircleElement();
                circle.setCenterX(number(parser, "cx"));
                circle.setCenterY(number(parser, "cy"));
                circle.setRadius("circle".equalsIgnoreCase(tag) ? number(parser, "r") : number(parser, "rx"));
                element = circle;
                break;
            }
            case "line": {
                LineElement line = new LineElement();
                line.setX1(number(parser, "x1"));
                line.setY1(number(parser, "y1"));
                line.setX2(number(parser, "x2"));
                line.setY2(number(parser, "y2"));
                element = line;
                break;
            }
            case "path": {
                PathElement pathElement = new PathElement();
                pathElement.setSegments(parsePathData(parser.getAttributeValue(null, "d")));
                element = pathElement;
                break;
            }
            case "audio": {
                AudioElement audio = new AudioElement();
                audio.setFileKey(parser.getAttributeValue(null, "xlink:href"));
                audio.setMimeType(parser.getAttributeValue(null, "type"));
                audio.setAudioLevel(number(parser, "audio-level"));
                element = audio;
                break;
            }
            default:
                return null;
        }
        String id = parser.getAttributeValue(null, "id");
        if (!TextUtils.isEmpty(id)) {
            element.setLabel(id);
        }
        applyStyle(parser, element);
        return element;
    }

    /**
     * The style attribute, with fill / stroke given as attributes added to it; text elements also
     * take their font from it.
     */
    private static void applyStyle(XmlPullParser parser, SvgElement element) {
        StringBuilder style = new StringBuilder();
        String css = parser.getAttributeValue(null, "style");
        if (!TextUtils.isEmpty(css)) {
            style.append(css);
        }
        for (String name : new String[]{"fill", "stroke"}) {
            String value = parser.getAttributeValue(null, name);
            if (!TextUtils.isEmpty(value)) {
                style.append(';').append(name).append(':').append(value);
            }
        }
        element.setStyle2(style.toString());
        SvgElement.SvgStyle svgStyle = element.getCssStyle();
        String strokeWidth = parser.getAttributeValue(null, "stroke-width");
        if (strokeWidth == null) {
            strokeWidth = svgStyle.getValue("stroke-width");
        }
        if (strokeWidth != null) {
            element.setStrokeWidth(toFloat(strokeWidth));
        }
        if (element instanceof TextAreaShape) {
            TextAreaShape text = (TextAreaShape) element;
            text.setFontFamily(svgStyle.getValue("font-family"));
            text.setFontWeight(svgStyle.getValue("font-weight"));
            text.setFontStyle(svgStyle.getValue("font-style"));
            text.setTextAlign(svgStyle.getValue("text-align"));
            text.setVerticalAlign(svgStyle.getValue("vertical-align"));
            String fontSize = svgStyle.getValue("font-size");
            if (fontSize != null) {
                text.setFontSize(toFloat(fontSize));
            }
        }
    }

    /**
     * The absolute commands the path elements write (PathSegment.toSvg): M x y, L x y,
     * C x1 y1 x2 y2 x y, Z; numbers separated by spaces or commas. Reading stops at anything else.
     */
    private static List<PathSegment> parsePathData(String d) {
        List<PathSegment> segments = new ArrayList<>();
        if (TextUtils.isEmpty(d)) {
            return segments;
        }
        String[] tokens = d.trim().replaceAll("([MLCZmlcz])", " $1 ").trim().split("[\\s,]+");
        int i = 0;
        try {
            while (i < tokens.length) {
                String command = tokens[i++];
                switch (command) {
                    case "M":
                        segments.add(new MoveToSegment(toFloat(tokens[i]), toFloat(tokens[i + 1])));
                        i += 2;
                        break;
                    case "L":
                        segments.add(new LineToSegment(toFloat(tokens[i]), toFloat(tokens[i + 1])));
                        i += 2;
                        break;
                    case "C":
                        segments.add(new CurveSegment(toFloat(tokens[i]), toFloat(tokens[i + 1]), toFloat(tokens[i + 2]),
                                toFloat(tokens[i + 3]), toFloat(tokens[i + 4]), toFloat(tokens[i + 5])));
                        i += 6;
                        break;
                    case "Z":
                    case "z":
                        segments.add(new ClosePathSegment());
                        break;
                    default:
                        return segments;
                }
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // a command without all its numbers ends the path
        }
        return segments;
    }

    private static float number(XmlPullParser parser, String name) {
        return toFloat(parser.getAttributeValue(null, name));
    }

    /**
     * "12.5", "12px" -> 12.5 / 12; missing or unreadable -> 0.
     */
    private static float toFloat(String value) {
        if (TextUtils.isEmpty(value)) {
            return 0f;
        }
        String number = value.trim().replaceAll("[a-zA-Z%]+$", "");
        try {
            return Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    return;
                default:
                    break;
            }
        }
    }
}
