// Stand-in for MarkdownText of dev.jeziellago:compose-markdown in this project, not that library's
// code: a small working replacement with only the parameters the app passes. org.commonmark parses
// the Markdown. Headings, paragraphs, bullet and numbered lists (nested ones indented), block quotes
// and code blocks become one Compose Text each, in a Column; bold, italic, inline code and links
// become span styles of an AnnotatedString. Images and HTML are not drawn.
package dev.jeziellago.compose.markdowntext

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListBlock
import org.commonmark.node.Node
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.commonmark.node.Text as TextNode

/**
 * Parses the Markdown once for each distinct string into a flat list of styled blocks, each with a
 * nesting depth, and draws each block as a Compose Text in a Column, indented 12 dp per level.
 * Unlike the library, which renders through an Android TextView with Markwon, this stub draws
 * plain Compose text.
 */
@Composable
fun MarkdownText(
    markdown: String,
    modifier: Modifier = Modifier,
    style: TextStyle = LocalTextStyle.current
) {
    val blocks = remember(markdown) {
        mutableListOf<MarkdownBlock>().also { addBlocks(Parser.builder().build().parse(markdown), 0, it) }
    }
    Column(modifier) {
        blocks.forEach { block ->
            Text(
                text = block.text,
                modifier = Modifier.padding(start = (block.indent * 12).dp, bottom = 6.dp),
                style = style
            )
        }
    }
}

/** One line of output: a block's styled text and its list / quote nesting depth. */
private class MarkdownBlock(val text: AnnotatedString, val indent: Int)

private val monospace = SpanStyle(fontFamily = FontFamily.Monospace)

private fun addBlocks(parent: Node, indent: Int, out: MutableList<MarkdownBlock>) {
    var node = parent.firstChild
    while (node != null) {
        when (node) {
            is Heading -> {
                val size = when (node.level) { 1 -> 1.5f; 2 -> 1.3f; 3 -> 1.15f; else -> 1f }
                out += MarkdownBlock(buildAnnotatedString {
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, fontSize = size.em)) { appendInlines(node) }
                }, indent)
            }
            is Paragraph -> out += MarkdownBlock(buildAnnotatedString { appendInlines(node) }, indent)
            is ListBlock -> addListItems(node, indent, out)
            is FencedCodeBlock -> out += code(node.literal, indent)
            is IndentedCodeBlock -> out += code(node.literal, indent)
            is BlockQuote -> addBlocks(node, indent + 1, out)
            is ThematicBreak, is HtmlBlock -> Unit
            else -> addBlocks(node, indent, out)
        }
        node = node.next
    }
}

/** Each item's first block gets its marker, "• " or "3. "; the item's blocks sit one level in. */
private fun addListItems(list: ListBlock, indent: Int, out: MutableList<MarkdownBlock>) {
    var number = (list as? OrderedList)?.markerStartNumber ?: 1
    var item = list.firstChild
    while (item != null) {
        val marker = AnnotatedString(if (list is BulletList) "• " else "${number++}. ")
        val first = out.size
        addBlocks(item, indent + 1, out)
        out.add(first, MarkdownBlock(marker + (out.removeAtOrNull(first)?.text ?: AnnotatedString("")), indent + 1))
        item = item.next
    }
}

private fun MutableList<MarkdownBlock>.removeAtOrNull(index: Int) = if (index < size) removeAt(index) else null

private fun code(literal: String, indent: Int) =
    MarkdownBlock(buildAnnotatedString { withStyle(monospace) { append(literal.trimEnd()) } }, indent)

private fun AnnotatedString.Builder.appendInlines(parent: Node) {
    var node = parent.firstChild
    while (node != null) {
        when (node) {
            is TextNode -> append(node.literal)
            is Code -> withStyle(monospace) { append(node.literal) }
            is Emphasis -> withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { appendInlines(node) }
            is StrongEmphasis -> withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { appendInlines(node) }
            is Link -> withStyle(SpanStyle(textDecoration = TextDecoration.Underline)) { appendInlines(node) }
            is SoftLineBreak -> append(' ')
            is HardLineBreak -> append('\n')
            is HtmlInline -> Unit
            else -> appendInlines(node)
        }
        node = node.next
    }
}
