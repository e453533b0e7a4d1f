// The article page script shared by post.light.html and post.dark.html.
// Called by the app through javascript: URLs.
function setImage(id) {
    var el = document.getElementById(id);
    if (el && el.getAttribute('data-cache')) {
        el.src = 'file://' + el.getAttribute('data-cache');
    }
}
function setFontFace(face) { document.body.style.fontFamily = face; }
function setCssById(id, name, value) {
    var el = document.getElementById(id);
    if (el) { el.style[name] = value; }
}
function setTextSize(size) { document.body.style.fontSize = size; }
function setTextColor(color) { document.body.style.color = color; }
// Set as onclick on the content images.
function onImageClicked(el) { app.onImageClicked(el.id); }
window.onload = function () {
    setCssById('page_header_space', 'height', app.getActionBarHeight() + 'px');
    document.getElementById('content').innerHTML = app.getContent();
    app.onWebReady();
};
