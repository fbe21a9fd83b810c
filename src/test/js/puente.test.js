const test = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const vm = require('node:vm');

test('print and download reach PagAppIANativo', async () => {
  // The bridge script, run as the WebView would, with a PagAppIANativo that records each call.
  const llamadas = [];
  const PagAppIANativo = {
    imprimir: () => llamadas.push(['imprimir']),
    guardarArchivo: (...args) => llamadas.push(args),
  };
  const ventana = vm.createContext({ PagAppIANativo, fetch, btoa });
  ventana.window = ventana;
  vm.runInContext(fs.readFileSync(__dirname + '/../../main/assets/pagappia-puente.js', 'utf8'), ventana);

  ventana.print();
  const base64 = Buffer.from([0x25, 0x50, 0x44, 0x46, 0x00, 0xff]).toString('base64');
  await ventana.__pagappiaDescargar('data:application/pdf;base64,' + base64, 'factura.pdf');
  assert.deepStrictEqual(llamadas, [['imprimir'], [base64, 'factura.pdf', 'application/pdf']]);
});
