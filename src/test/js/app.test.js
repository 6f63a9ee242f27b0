// Runs app.js in a small fake page: three elements, fetch reading the bundled places.txt, and a
// stand-in FinderAndroid that records locate() calls.
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const vm = require("node:vm");

const assets = __dirname + "/../../main/assets/";

function page() {
  const elements = {};
  for (const id of ["locate", "status", "places"]) {
    elements[id] = {textContent: "", innerHTML: "", addEventListener: (type, handler) => elements[id][type] = handler};
  }
  const window = {
    document: {getElementById: (id) => elements[id]},
    fetch: async (path) => ({json: async () => JSON.parse(fs.readFileSync(assets + path, "utf8"))}),
    FinderAndroid: {calls: 0, locate() { this.calls++; }},
  };
  window.window = window;
  vm.runInNewContext(fs.readFileSync(assets + "app.js", "utf8"), window);
  return {window, elements};
}

test("the button asks for a fix and the answer lists the nearest places with their map links", async () => {
  const {window, elements} = page();
  elements.locate.click();
  assert.strictEqual(window.FinderAndroid.calls, 1);

  await window.area63NativeLocation(51.5, -0.12, 0);
  const items = elements.places.innerHTML.split("</li>").filter(Boolean);
  assert.deepStrictEqual(items.map((item) => item.match(/<li>([^,]+),/)[1]),
      ["London", "Paris", "Amsterdam", "Dublin", "Edinburgh"]);
  assert.match(items[1], /Paris, 34\d\.\d km/);
  assert.match(items[1], /href="https:\/\/www\.openstreetmap\.org\/\?mlat=48\.8566&amp;mlon=2\.3522"/);
  assert.match(items[1], /href="https:\/\/www\.google\.com\/maps\?q=48\.8566,2\.3522"/);
  assert.match(items[1], /href="https:\/\/maps\.apple\.com\/\?ll=48\.8566,2\.3522"/);
  assert.doesNotMatch(elements.places.innerHTML, /target=/);
});

test("reasons 1 and 2 show their messages and clear the list", async () => {
  const {window, elements} = page();
  await window.area63NativeLocation(51.5, -0.12, 0);
  await window.area63NativeLocation(null, null, 1);
  assert.strictEqual(elements.status.textContent, "Location permission was denied.");
  assert.strictEqual(elements.places.innerHTML, "");
  await window.area63NativeLocation(null, null, 2);
  assert.strictEqual(elements.status.textContent, "No location is available.");
});
